package com.obbelio.publish.simple.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Sets the initial progress weights to display on publishing.
 *
 */
public class InitPublishAction extends  Action
{
    private static final Log log = LogFactory.getLog(InitPublishAction.class) ;



    /**
     * Handles the initial loading of this page.
     *
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        // set defaults
        request.setAttribute("profileCurrentWeight", 0.0) ;
        request.setAttribute("profileMaxWeight", 50.0) ;

        request.setAttribute("groupCurrentWeight", 0.0) ;
        request.setAttribute("groupMaxWeight", 50.0) ;

        return mapping.findForward("default");

    }
}
