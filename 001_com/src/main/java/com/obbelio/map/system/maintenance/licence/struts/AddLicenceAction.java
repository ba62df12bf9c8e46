/*
 * Struts action with no behavior of its own: execute ignores its inputs and returns a null
 * forward, which Struts takes to mean the response is complete, so no view is forwarded to.
 */
package com.obbelio.map.system.maintenance.licence.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddLicenceAction extends Action {

    private static final Log log = LogFactory.getLog(AddLicenceAction.class);

    public AddLicenceAction() {
        super();
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {


        return null;
    }
}
