/*
 * Struts action that reads the sequenceid, action, target and type request parameters. It passes
 * the request and sequence id to the subclass's setColor, then returns whatever forward the
 * subclass's getActionForward builds from all four values.
 */
package com.obbelio.map.graphics;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class AbstractColorImageAction extends Action implements ColorAction {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws IOException,
                                                                      ServletException {
        String sequenceid = request.getParameter("sequenceid");
        String action = request.getParameter("action");
        String target = request.getParameter("target");
        String type = request.getParameter("type");
        // setColor runs before getActionForward, so anything it records is in place when the
        // forward is chosen. Missing parameters arrive as null.
        setColor(request, sequenceid);
        return getActionForward(mapping, sequenceid, action, target, type);
    }

}
