/*
 * Struts action that finishes the add-table file dialog. It adds the chosen table to a workspace's
 * list of geographic tables for joins. It reads the GeobaseHandler that AddTableFileDialog stored
 * in the session, so that action must run first. The selected path is converted to a native path
 * and merged with the existing pipe-separated "join.geo.tables" property, and the result is saved.
 * It then redirects to the "page" forward with the workspace key and an error code, and each call
 * is logged as success or failure.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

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

public class AddTable extends Action {

	private static final Log log = LogFactory.getLog(AddTable.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		HttpSession session = request.getSession(false);
		// Stays "fail" if an exception is thrown, becomes "ok" on success, and becomes null when
		// the dialog was not approved, which leaves the error parameter off the redirect.
		String error = "fail";

		String workspaceKey = request.getParameter("workspaceKey");
		Principal caller = (Principal) request.getSession().getAttribute(
				"user.principal");

		Map logInfos = new TreeMap();
		try {

			Workspace workspace = ServerWorkspaceFactory
					.get(workspaceKey);

			logInfos.put("WorkspaceKey", workspaceKey);

			GeobaseHandler handler = (GeobaseHandler) session
					.getAttribute(AddTableFileDialog.HANDLER_ID);
			if (handler.isApproved()) {
				String path = handler.getNodeList().getPathname();
				// A TreeSet sorts the paths and drops duplicates. For example, "/b.tab|/a.tab"
				// plus a new "/a.tab" is stored as "/a.tab|/b.tab".
				Set set = new TreeSet();
				String name;
				int i = 0;
				Iterator it = handler.getSelectedFiles().iterator();
				// Only the first entry the iterator yields is added.
				if (it.hasNext()) {
					name = (String) it.next();
					String pathname = path + "/" + name;
					String nativePathname = RootReference
							.getAbsolutePathFromRootDependantPath(pathname,
									session);
					set.add(nativePathname);
					logInfos.put("Table" + i, pathname);
					i++;
				}
				it = null;
				String joinGeoTables = workspace
						.getProperty("join.geo.tables");
				String[] pathnames = new String[0];
				if (joinGeoTables != null) {
					pathnames = joinGeoTables.split("\\|");
				}
				for (int j = 0; j < pathnames.length; j++) {
					set.add(pathnames[j]);
				}

				StringBuffer sb = new StringBuffer(128);
				for (it = set.iterator(); it.hasNext();) {
					String item = it.next().toString();
					// Blank entries, such as those from empty segments in the stored property, are
					// skipped so they are not written back.
					if (item.trim().length() == 0) {
						continue;
					}
					sb.append(item);
					sb.append('|');
				}
				it = null;

				// Drops the trailing separator. If nothing remains, the property is left unchanged
				// but properties are still saved.
				if (sb.length() > 0) {
					workspace.setProperty("join.geo.tables",
							sb.substring(0, sb.length() - 1));
				}

				workspace.saveProperties();
				error = "ok";
			} else {
				error = null;
			}

		} catch (Exception e) {
			log.error("", e);
		} finally {
			// Runs on every path, so success and failure are both recorded with whatever log
			// entries were gathered before any error.
			OperationLogger operationLogger = OperationLogger.getLogger();
			operationLogger.log("MapDataConfAddTable", caller, "ok"
					.equals(error) ? "yes" : "no", request, logInfos);
		}

		ActionForward f = mapping.findForward("page");

		String actionPath = f.getPath();
		return new ActionForward(actionPath + "?workspaceKey=" + workspaceKey
				+ (error != null ? "&error=" + error : ""));
	}

}
