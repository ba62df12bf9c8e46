package com.obbelio.map.tools.find.wizard;

import com.obbelio.map.tools.find.AdvancedSearchElement;
import com.obbelio.map.tools.find.FindObjectsFactory;
import com.obbelio.map.tools.find.SearchElement;
import com.obbelio.map.tools.find.geocoder.AddressSearchElement;

import java.io.IOException;
import java.util.Enumeration;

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
 * Handle the search UI form of the wizard. When the wizard is finished, the
 * search UI and its search element are saved and the wizard state is removed
 * from the session. Otherwise the search element and UI are kept in the
 * session for the next step.
 *
 * @see com.obbelio.map.tools.find.AdvancedSearchElement
 */

public class AdvancedSearchUIAction extends Action {

    private static final Log log = LogFactory.getLog(AdvancedSearchUIAction.class);

    /**
     * Save or keep the search UI and search element, then redirect to the
     * "finnish" or "default" forward.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        SearchUI asu = (SearchUI) form;
        String finnish = request.getParameter("finnish");

        HttpSession session = request.getSession();
        ActionForward af = null;
        int id = new Integer(request.getParameter("searchElementID")).intValue();
        try {

            SearchElement ase;
            if (request.getSession().getAttribute("searchElement") == null) {

                // id 0 is the advanced search, any other id an address search
                if (id == 0)
                    ase = com.obbelio.map.tools.find.FindObjectsFactory.
                            getSearchElement(asu.getWorkspaceKey(), new AdvancedSearchElement(), id);
                else
                    ase = com.obbelio.map.tools.find.FindObjectsFactory.
                            getSearchElement(asu.getWorkspaceKey(), new AddressSearchElement(), id);
            } else
                ase = (SearchElement) request.getSession().getAttribute("searchElement");


            String pathForward = "default";
            if ("true".equals(finnish)) {
                asu.save();
                ase.save();
                pathForward = "finnish";
                session.removeAttribute("selectZoom");
                session.removeAttribute("selectRendition");
                session.removeAttribute("searchElement");
                session.removeAttribute("advancedSearchUI");
                session.removeAttribute("SearchUI");
                session.removeAttribute("selectSSD");

            } else {
                request.getSession().setAttribute("searchElement", ase);
                request.getSession().setAttribute("selectZoom", ase);
                request.getSession().setAttribute("advancedSearchUI", asu);


            }
            Enumeration enumm = request.getParameterNames();
            while (enumm.hasMoreElements()) {

                String b = (String) enumm.nextElement();
                log.debug("bb=" + b);

                String c = request.getParameter(b);
                log.debug("cc==" + c);

            }

            String path = (mapping.findForward(pathForward)).getPath() + "?workspaceKey=" + asu.getWorkspaceKey() + "";
            String searchElementID = "&searchElementID=" + request.getParameter("searchElementID");
            path = path + searchElementID;
            af = new ActionForward(path, true);


        } catch (Exception e) {

            log.error("", e);
        }
        return af;
    }

}
