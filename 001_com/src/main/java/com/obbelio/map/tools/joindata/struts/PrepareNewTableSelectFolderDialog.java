/*
 * Prepares a file dialog that selects a single folder and uses it to choose the output folder of
 * the data join. It stores the dialog handler in the session under HANDLER_ID and redirects to the
 * dialog renderer. The accepted selection is posted back to setNewTableFolder.do in the join
 * window. The dialog opens on the folder taken from the joinDataForm session attribute, or on the
 * session data root if that folder is blank or does not exist.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.jsptags.SetBaseHREFTag;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.navigator.NavigatorLocations;

import java.security.Principal;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PrepareNewTableSelectFolderDialog extends Action {
    
    public static final String HANDLER_ID="newTableSelectFolderDialogHandler";

    public ActionForward execute(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response
    ) throws ServletException {
        Principal caller=(Principal)request.getSession().getAttribute("user.principal");
        String error="ok";
        HttpSession session = request.getSession();
        Exception exception = null;

		Locale locale = SetLocaleTag.processLocale(request);
		ResourceBundle rb =
			ResourceBundle.getBundle(
				"com.obbelio.map.geobase.LocalString",
				locale);
        // The handler is stored in the session before it is fully configured; the renderer finds
        // it later through HANDLER_ID.
        GeobaseHandler handler = new GeobaseHandler((Principal)session.getAttribute("user.principal"),
                new FolderSelectionValidator());
            try {             
                /**
                 * Minimal args.
                 */
                handler.setOpenDialog(false);
                handler.setMultiSelect(false);
                handler.setFolderSelectable(true);
                session.setAttribute(HANDLER_ID,handler);

				String mapInstanceKey = request.getParameter("mapInstanceKey");
				
				String baseHREF = SetBaseHREFTag.getBaseHREF(request);
				
				
				// The mapInstanceKey parameter is carried through to the callback so the join form
				// keeps the same map.
				handler.setAction(baseHREF + "/ui/base/pub/joindata/setNewTableFolder.do?mapInstanceKey=" + mapInstanceKey);
				handler.setTarget("joinDataWindow");

				String cssPath = NavigatorLocations.getCssLocation(request);
				handler.setStylesCSS(cssPath);
                handler.setAcceptBarVisible(true);
                handler.setHttpSession(session);

				locale = SetLocaleTag.processLocale(request);
				handler.setLocale(locale);
                handler.setWindowTitle(rb.getString("file_dialog.select_folder.title"));
                // The form must already be in the session (a start request to
                // JoinDataForm.validate puts it there); otherwise the failure is wrapped in a
                // ServletException.
                JoinDataForm joinDataForm = (JoinDataForm)session.getAttribute("joinDataForm");
                // A trailing '/' is added and then cut at the last '/', so "Root/out" gives
                // "Root/out" again and a null folder gives "null". The blank check below replaces
                // both the blank and the null case with the data root.
                String path = 
                    joinDataForm.getSaveFolder()+"/";
                if (joinDataForm.getSaveFolder() == null || joinDataForm.getSaveFolder().trim().equals("") ) {
                	path = rb.getString("root.httpSessionData.display.name") + "/";
                } else {           
                    if (path.indexOf('/') != -1) {
                        path = path.substring(0,path.lastIndexOf('/'));
                    }
                    if (!PrepareSelectTabDialog.exist(path, session)) {
                        path = rb.getString("root.httpSessionData.display.name") + "/";
                    }
                }
                handler.setNodeList(path);

            } catch (Exception e) {
                throw new ServletException(e);
            }
        
        return getForward(request);
    }


    /**
     * Context-relative redirect to the dialog renderer, which finds the handler through handlerId.
     */
    ActionForward getForward(HttpServletRequest request) {
        ActionForward actionForward = 
            new ActionForward("/ui/fd/do/render?handlerId="+HANDLER_ID,true);
        actionForward.setContextRelative(true);
        return actionForward;
    }
}
