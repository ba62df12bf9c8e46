package com.obbelio.map.tools.find.wizard;

import com.obbelio.map.tools.find.AdvancedSearchElement;
import com.obbelio.map.tools.find.FindObjectsFactory;
import com.obbelio.map.tools.find.SearchElement;
import com.obbelio.map.tools.find.geocoder.AddressSearchElement;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Put the search UI and search element of the requested type into the
 * session, or, when the wizard is finished, save the selected search
 * element and remove the wizard state from the session.
 */
public class SetAndRemoveObjectSession extends Action {

    private static final Log log = LogFactory.getLog(SetAndRemoveObjectSession.class);

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        String workspaceKey = request.getParameter("workspaceKey");
        // The default path with searchElementID is built first; finishing replaces it with the
        // finnish path, which omits searchElementID.
        String path = (mapping.findForward("default")).getPath() + "?workspaceKey=" + workspaceKey;
        String searchElementID = "&searchElementID=" + request.getParameter("searchElementID");
        path = path + searchElementID;

        HttpSession session = request.getSession();
        String type = request.getParameter("type");
        // searchElementID must be numeric: a missing or non-numeric value makes parseInt throw
        // before the session is touched.
        int id = Integer.parseInt(request.getParameter("searchElementID"));
        String finnish = request.getParameter("finnish");
        SearchElement se = (SearchElement) request.getSession().getAttribute("selectSSD");

        if (finnish != null && finnish.equalsIgnoreCase("true")) {

            if (se != null) {
                se.save();
            }
            path = (mapping.findForward("finnish")).getPath() + "?workspaceKey=" + workspaceKey;

            session.removeAttribute("selectSSD");
            session.removeAttribute("selectZoom");
            session.removeAttribute("selectRendition");
            session.removeAttribute("searchElement");
            session.removeAttribute("advancedSearchUI");
            session.removeAttribute("selectSSD");

        } else {
            // Putting selectSSD under searchElement first lets addSearchElementSession compare
            // against it and keep it when its type matches the request.
            if (se != null) {
                request.getSession().setAttribute("searchElement", se);

            }

            try {
                // The UI is set up before the element; a failure in either is logged and the
                // forward still goes ahead.
                addSearchUISession(session, workspaceKey, type);
                addSearchElementSession(session, workspaceKey, id, type);

            } catch (Exception e) {
                log.error("", e);
            }
        }
        // Read again after the branches: after finishing the attribute is gone and nothing is
        // appended. Example: type "address", key "w1" and id 1 give
        // ...?workspaceKey=w1&searchElementID=1&type=address&workspaceKey=w1.
        se = (SearchElement) request.getSession().getAttribute("searchElement");
        if (se != null)
            path += "&type=" + se.getSearchType() + "&workspaceKey=" + se.getWorkspaceKey();

        return new ActionForward(path, false);
    }

    /**
     * The empty element chosen by id tells the factory which class to load for that id. It is
     * loaded only when the session holds no element or one whose type differs, ignoring case, from
     * the requested type. Example: session type "advanced", request type "address", id 1 loads a
     * new AddressSearchElement and replaces it.
     */
    private void addSearchElementSession(HttpSession session, String workspaceKey, int id, String type) throws Exception {
        SearchElement se = null;
        // id 0 is the advanced search, any other id an address search
        if (id == 0)
            se = new AdvancedSearchElement();
        else
            se = new AddressSearchElement();

        if (session.getAttribute("searchElement") == null) {
            se = FindObjectsFactory.getSearchElement(workspaceKey, se, id);
            session.setAttribute("searchElement", se);
        } else {
            SearchElement current = (SearchElement) session.getAttribute("searchElement");
            if (!current.getSearchType().equalsIgnoreCase(type)) {
                se = FindObjectsFactory.getSearchElement(workspaceKey, se, id);
                session.setAttribute("searchElement", se);
            }
        }
    }

    private void addSearchUISession(HttpSession session, String workspaceKey, String type) throws Exception {
        // The locale may be null and is passed to the factory as it is. With a UI already in the
        // session, a null type parameter makes the comparison below throw, which execute logs.
        Locale locale = (Locale) session.getAttribute("preferredLocale");
        SearchUI asu = (SearchUI) session.getAttribute("advancedSearchUI");
        if (asu == null || !type.equalsIgnoreCase(asu.getType())) {
            asu = FindObjectsFactory.getSearchUI(workspaceKey, type, locale);
            session.setAttribute("advancedSearchUI", asu);
        }
    }

}
