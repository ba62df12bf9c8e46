/*
 * Keeps an address search element in the session under "selectSSD" and fills its description with
 * the file chosen in the dialog that OpenFileDialogAction sets up. On the first call it only loads
 * the element from FindObjectsFactory; on later calls, when a dialog handler exists, the first
 * selected file is joined to the node list path. The element is stored back and the request is
 * forwarded to the default page with workspaceKey, searchElementID and type.
 */
package com.obbelio.map.tools.find.wizard;

import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.tools.find.Constants;
import com.obbelio.map.tools.find.FindObjectsFactory;
import com.obbelio.map.tools.find.SearchElement;
import com.obbelio.map.tools.find.geocoder.AddressSearchElement;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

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
 * Keep the address search element in the session under "selectSSD". On the
 * first call it is loaded; on later calls its description is set to the
 * file selected in the file dialog.
 */

public class SelectSSDUIAction extends Action implements Constants {

    private static final Log log = LogFactory.getLog(SelectSSDUIAction.class);

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        String workspaceKey = request.getParameter("workspaceKey");
        HttpSession session = request.getSession();

        // Same key that OpenFileDialogAction uses: its HANDLER_ID prefix plus the workspace key.
        GeobaseHandler handler = (GeobaseHandler) session.getAttribute(OpenFileDialogAction.HANDLER_ID + workspaceKey);
        // The attribute must hold an AddressSearchElement or nothing; any other type makes this
        // cast throw.
        SearchElement ase = (AddressSearchElement) session.getAttribute("selectSSD");

        try {

            if (ase == null) {

                // Id 1 selects an address search element, as every nonzero id does in the other
                // wizard actions.
                ase = FindObjectsFactory.getSearchElement(workspaceKey, new AddressSearchElement(), 1);
                session.setAttribute("selectSSD", ase);

            } else if (handler != null) {
                Collection collection = handler.getSelectedFiles();
                Iterator it = collection.iterator();
                // Only the first selected file is used; an empty selection leaves the description
                // unchanged.
                if (it.hasNext()) {
                    String file = (String) it.next();
                    // Example: node list path "/data/projects" and file "roads.ssd" give
                    // "/data/projects/roads.ssd" with a "/" separator.
                    ase.setDescription(handler.getNodeList().getPathname() + File.separator + file);
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the forward below still happens.
            log.error("", e);
        }
        // If loading failed, ase is still null, and a null value removes the attribute under the
        // servlet API.
        session.setAttribute("selectSSD", ase);
        String type = request.getParameter("type");
        String id = request.getParameter("searchElementID");

        String path = (mapping.findForward("default")).getPath() + "?workspaceKey=" + workspaceKey;
        String searchElementID = "&searchElementID=" + id;
        path = path + searchElementID;
        path = path + "&type=" + type;

        return new ActionForward(path, false);
    }
}
