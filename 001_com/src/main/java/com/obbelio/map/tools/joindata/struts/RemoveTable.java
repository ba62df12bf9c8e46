/*
 * Struts action that removes the tables chosen in a request from a workspace's pipe-separated
 * "join.geo.tables" property. It loads the workspace, splits the property into a sorted set,
 * resolves each requested path to an absolute path and removes the matches. The remaining entries
 * are joined back with '|' and saved. The outcome is written to the operation log, and the caller
 * is redirected to the "page" forward with the workspace key and status.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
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

public class RemoveTable extends Action {
    /**
     * The logger
     */
    private static final Log log = LogFactory.getLog(RemoveTable.class);


    /**
     * The status is "ok" only when the properties were saved, otherwise "fail".
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request,
                HttpServletResponse response)
                throws ServletException {

        HttpSession session = request.getSession(false);
        Principal caller = (Principal) session.getAttribute("user.principal");
        String workspaceKey = request.getParameter("workspaceKey");
        String error = "fail";
        // Filled as the work goes on and logged in the finally block, so a failed run still
        // records the keys gathered so far.
        Map logInfos = new TreeMap();

        try {
             logInfos.put("WorkspaceKey", workspaceKey);
             Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

             // A TreeSet drops duplicates and sorts, so "b|a|a" is saved back as "a|b".
             Set set = new TreeSet();
             String[] pathnames = workspace.getProperty("join.geo.tables").split("\\|");
             for (int i = 0; i < pathnames.length; i++) {
                     set.add(pathnames[i]);
             }

             // Requested paths are root-dependent; they are converted so they can match the stored
             // absolute entries, and each original is logged as Table0, Table1 and so on.
             String[] sa = request.getParameterValues("tables");
             Collection c = Arrays.asList(sa);

             Collection tablesToRemove = new HashSet();
             Iterator it = c.iterator();
             int i = 0;
             while (it.hasNext()) {
                 String pathname = (String)it.next();
                 String nativePathname = RootReference.
                         getAbsolutePathFromRootDependantPath(pathname,
                             session);
                 tablesToRemove.add(nativePathname);
                 logInfos.put("Table" + i, pathname);
                 i++;
             }
             it = null;

             // Only exact string matches are removed.
             set.removeAll(tablesToRemove);
             // Splitting an empty property yields a single empty entry, which this drops.
             set.remove("");
             set.remove("|");

             StringBuffer sb = new StringBuffer(128);
             it = set.iterator();
             while (it.hasNext()) {
                 String s2 = it.next().toString();
                 // doesn't accept empty property
                 if (s2.trim().length() == 0) {
                     continue;
                 }
                 sb.append(s2).append('|');
             }
             it = null;

             // Strips the trailing separator, so "a|b|" becomes "a|b"; an empty set stores an
             // empty string.
             if (sb.length() > 0) {
                 workspace.setProperty("join.geo.tables",
                     sb.substring(0, sb.length() - 1));
             } else {
                 workspace.setProperty("join.geo.tables", "");
             }

             workspace.saveProperties();
             // Any exception before this point leaves the status "fail".
             error = "ok";

        } catch (Exception e) {
            log.error("", e);
        } finally {
            OperationLogger operationLogger = OperationLogger.getLogger();
            // The outcome is recorded as "yes" or "no".
            operationLogger.log("MapDataConfRemoveTable", caller,
                "ok".equals(error) ? "yes" : "no", request, logInfos);
        }

        ActionForward f = mapping.findForward("page");
        String actionPath = f.getPath();
	return new ActionForward(actionPath + "?workspaceKey="+workspaceKey+"&error="+error);
    }
}
