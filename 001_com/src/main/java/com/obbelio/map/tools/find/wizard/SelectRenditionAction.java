/*
 * Stores the rendition settings of the form-bound search element and closes the wizard. It clears
 * the wizard's session attributes, including the per-workspace symbol entry, and saves the search
 * element on every call. It saves the SearchUI from the session only when finnish is "true" in any
 * case, then redirects to the default forward.
 */
package com.obbelio.map.tools.find.wizard;

import com.obbelio.map.tools.find.SearchElement;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Store information about rendition of selected objects on the map
 */
public class SelectRenditionAction extends Action {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        SearchElement se = (SearchElement) form;
        String path = (mapping.findForward("default")).getPath() + "?workspaceKey=" + se.getWorkspaceKey() + "";
        HttpSession session = request.getSession();
        session.removeAttribute("selectZoom");
        session.removeAttribute("selectRendition");
        session.removeAttribute("searchElement");
        session.removeAttribute("selectSSD");
        session.removeAttribute("SearchUI");
        // Example: workspace key "w1" gives the session attribute "find_w1_symbol".
        String sequenceid = "find_" + se.getWorkspaceKey();
        String symbolParam = sequenceid + "_symbol";
        session.removeAttribute(symbolParam);


        // an unchecked checkbox is not sent with the form
        String enabledRendition = request.getParameter("enabledRendition");
        // Only the unchecked case is set here; when the parameter is present this action leaves
        // the flag as the form already holds it.
        if (enabledRendition == null)
            se.setEnabledRendition(false);
        String finnish = request.getParameter("finnish");
        if ("true".equalsIgnoreCase(finnish)) {

        }
        // The element is saved whether or not the wizard is finished.
        se.save();

        // The UI must be read before its session entry is removed below; reversing the order would
        // leave asu null and skip the save.
        SearchUI asu = (SearchUI) request.getSession().getAttribute("advancedSearchUI");
        if (asu != null && "true".equalsIgnoreCase(finnish)) {
            asu.save();
        }
        request.getSession().removeAttribute("SearchUI");
        session.removeAttribute("advancedSearchUI");

        return new ActionForward(path, true);
    }
}
