/*
 * Takes the result of the folder dialog stored under newTableSelectFolderDialogHandler and, when
 * the user approved it, stores the chosen save folder in the session's JoinDataForm, then forwards
 * to update.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.map.geobase.filedialog.FolderNode;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;

import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetJoinTableFolder extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws ServletException {

        HttpSession session = request.getSession(false);

        String name = "";
        GeobaseHandler handler = (GeobaseHandler) session
            .getAttribute("newTableSelectFolderDialogHandler");

        if (handler.isApproved()) {

            String path = handler.getNodeList().getPathname();
            Iterator it = handler.getSelectedFiles().iterator();
            if (it.hasNext()) name = (String) it.next();
            // With no selection name stays empty, giving the current path plus a trailing slash.
            String folder = path + "/" + name;

            // The selected entry replaces the current folder only if the node factory makes a
            // FolderNode of it; for example, current data plus selected maps gives data/maps,
            // while a selected file keeps data.
            if (handler.getNodeFactory().createNode(folder) instanceof FolderNode) path = folder;

            JoinDataForm joinDataForm = (JoinDataForm) session
                .getAttribute("joinDataForm");
            joinDataForm.setSaveFolder(path);
        }
        return mapping.findForward("update");
    }
}
