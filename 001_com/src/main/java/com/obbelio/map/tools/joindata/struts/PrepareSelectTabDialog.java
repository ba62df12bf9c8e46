/*
 * Prepares a single-selection table dialog for the join-data tool and redirects to its renderer.
 * execute builds a GeobaseHandler, stores it in the session under HANDLER_ID, and points its
 * accept action at setDescData.do. SetDescData then reads the same handler back to copy the chosen
 * file into the session's JoinDataForm. The dialog opens in the folder of the table already set on
 * that form. It falls back to the session-data root when no table is set or that folder is not
 * found, which exist checks.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.jsptags.SetBaseHREFTag;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.geobase.filedialog.UseTableValidator;
import com.obbelio.map.navigator.NavigatorLocations;

import java.io.File;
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

public class PrepareSelectTabDialog extends Action {


	/**
	 * Session key shared with SetDescData and with the handlerId in the redirect built by
	 * getForward, so all three must stay equal.
	 */
	public static final String HANDLER_ID = "selectTableDialogHandler";


	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		Principal caller = (Principal) request.getSession()
				.getAttribute("user.principal");

		String error = "ok";

		HttpSession session = request.getSession();
		Exception exception = null;

		Locale locale = SetLocaleTag.processLocale(request);
		ResourceBundle rb = ResourceBundle.getBundle(
				"com.obbelio.map.geobase.LocalString", locale);

		GeobaseHandler handler = new GeobaseHandler(
				(Principal) session.getAttribute("user.principal"),
				new UseTableValidator());

		try {
			handler.setOpenDialog(true);
			handler.setMultiSelect(false);
			session.setAttribute(HANDLER_ID, handler);

			String mapInstanceKey = request.getParameter("mapInstanceKey");
			// Stays empty when no link parameter is sent, and that empty value later selects the
			// description table instead of the geographic one.
			String link = "";
			if (request.getParameter("link") != null) {
				link = "&link=" + request.getParameter("link");
			}

			String baseHREF = SetBaseHREFTag.getBaseHREF(request);

			handler
					.setAction(baseHREF + "/ui/base/pub/joindata/setDescData.do?mapInstanceKey="
							+ mapInstanceKey + link);
			handler.setTarget("joinDataWindow");
			handler.setAcceptBarVisible(true);
			String cssPath = baseHREF + "/ui/custom/navigator.css";
			// An empty mapInstanceKey keeps the default navigator stylesheet, while any other
			// value asks NavigatorLocations for the stylesheet location.
			if (!mapInstanceKey.matches("")) {
				cssPath = NavigatorLocations.getCssLocation(request);
			}
			handler.setStylesCSS(cssPath);
			handler.setHttpSession(session);
			handler.setLocale(locale);

			handler
					.setWindowTitle(rb
							.getString("file_dialog.select_table.title"));

			JoinDataForm joinDataForm = (JoinDataForm) session
					.getAttribute("joinDataForm");
			String path = null;
			// Without link the dialog edits the description table, otherwise the geographic table,
			// and both branches turn the stored value into a start folder the same way.
			if (link.matches("")) {
				String descTable = joinDataForm.getDescTable();
				// If there is not specified path to file,
				// show initially HttpSessionData
				if (descTable == null || descTable.trim().equals(""))
					path = rb.getString("root.httpSessionData.display.name")
							+ "/";
				else {
					// The start folder is everything before the last slash, so a value of
					// a/b/t.dbf opens a/b, and a value without a slash is used whole.
					if (descTable.indexOf('/') != -1)
						path = descTable
								.substring(0, descTable.lastIndexOf('/'));
					else
						path = descTable;
					// A folder that cannot be resolved or does not exist falls back to the
					// session-data root, shown by its localized display name plus a slash.
					if (!exist(path, session))
						path = rb.getString("root.httpSessionData.display.name")
								+ "/";
				}
			} else {
				String geoTable = joinDataForm.getGeoTable();
				// If there is not specified path to file,
				// show initially HttpSessionData
				if (geoTable == null || geoTable.trim().equals(""))
					path = rb.getString("root.httpSessionData.display.name")
							+ "/";
				else {
					if (geoTable.indexOf('/') != -1)
						path = geoTable.substring(0, geoTable.lastIndexOf('/'));
					else
						path = geoTable;
					if (!exist(path, session))
						path = rb.getString("root.httpSessionData.display.name")
								+ "/";
				}
			}
			handler.setNodeList(path);

		} catch (Exception e) {
			throw new ServletException(e);
		}
		return getForward(request);
	}

	/**
	 * Checks if specified path exist.
	 *
	 * @param path
	 *            path to check
	 * @param session
	 *            http session
	 * @return true if specified path exist, else return false
	 */
	public static boolean exist(String path, HttpSession session) {
		// Resolves the root-dependent path to a native one and tests it on the file system, and a
		// null resolution or any exception counts as not existing.
		try {
			String s = RootReference.getAbsolutePathFromRootDependantPath(path,
					session);
			if (s == null)
				return false;
			if (new File(s).exists())
				return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	ActionForward getForward(HttpServletRequest request) {
		ActionForward actionForward = new ActionForward(
				"/ui/fd/do/render?handlerId=selectTableDialogHandler", true);
		actionForward.setContextRelative(true);
		return actionForward;
	}
}
