/*
 * Zoom step of the wizard; the form is the search element. Without "finnish" equal to "true" the
 * same element is stored in the session under "selectRendition", "selectZoom" and "searchElement",
 * so the following steps work on this one instance with its zoom values. With "finnish" the
 * element and the search UI kept as "advancedSearchUI" are saved, the wizard attributes are
 * removed, and the redirect goes to the "finnish" forward instead of "default".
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
 * Handle the zoom step of the wizard. When the wizard is finished, the
 * search element and search UI are saved and the wizard state is removed
 * from the session; otherwise the search element is kept in the session.
 */

public class SelectZoomAction extends Action {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        SearchElement se = (SearchElement) form;
        String finnish = request.getParameter("finnish");
        String pathForward = "default";
        // Exact, case-sensitive match, so "TRUE" takes the "default" branch here.
        if ("true".equals(finnish)) {
            pathForward = "finnish";
            se.save();
            HttpSession session = request.getSession();
            // The search UI is put there by an earlier step, SetAndRemoveObjectSession or
            // AdvancedSearchUIAction.
            SearchUI sui = (SearchUI) session.getAttribute("advancedSearchUI");
            sui.save();
            session.removeAttribute("selectSSD");
            session.removeAttribute("selectZoom");
            session.removeAttribute("selectRendition");
            session.removeAttribute("searchElement");
            session.removeAttribute("advancedSearchUI");
            session.removeAttribute("selectSSD");

        } else {
            request.getSession().setAttribute("selectRendition", se);
            request.getSession().setAttribute("selectZoom", se);
            request.getSession().setAttribute("searchElement", se);

        }

        // Redirect carrying only the workspace key; the element id is not passed on.
        String path = (mapping.findForward(pathForward)).getPath() + "?workspaceKey=" + se.getWorkspaceKey() + "";
        return new ActionForward(path, true);
    }
}
