/*
 * Routes the wizard to the configuration page named by the type parameter, using type itself as
 * the forward name and passing workspaceKey, searchElementID and type on in the query string. When
 * a delete parameter is present, the wizard's session attributes are cleared first, so the next
 * page starts without earlier state.
 */
package com.obbelio.map.tools.find.wizard;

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
 * Forward to the search configuration interface named by the "type"
 * request parameter. When the "delete" parameter is present, the wizard
 * state is removed from the session first.
 */

public class SelectConfigInterfaceAction extends Action {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        String workspaceKey = request.getParameter("workspaceKey");
        String type = request.getParameter("type");
        String id = request.getParameter("searchElementID");
        // The type value must name a forward of this mapping. Example: type "address",
        // workspaceKey "w1", id "2" gives path?workspaceKey=w1&searchElementID=2&type=address;
        // values are appended without URL encoding.
        String path = (mapping.findForward(type)).getPath() + "?workspaceKey=" + workspaceKey;
        String searchElementID = "&searchElementID=" + id;
        path = path + searchElementID;
        path = path + "&type=" + type;
        HttpSession session = request.getSession();
        // Only the presence of delete is tested; its value is ignored.
        if (request.getParameter("delete") != null) {
            session.removeAttribute("selectSSD");
            session.removeAttribute("selectZoom");
            session.removeAttribute("selectRendition");
            session.removeAttribute("searchElement");
            session.removeAttribute("advancedSearchUI");
            session.removeAttribute("selectSSD");
        }
        // false makes this a server-side forward rather than a redirect.
        return new ActionForward(path, false);
    }
}
