/*
 * Struts action that runs the join set up in the session's JoinDataForm and saves it as a new
 * table. getSaveCommand picks a geocode, copy-join or live-link command from the form, and the
 * table names and id columns are copied onto it. The target path is built from the save folder and
 * layer name, checked to lie inside that folder, and given a numeric suffix until no file exists
 * with that name. After saving, the written file is registered as a shared table, added to the map
 * if a map instance key is set, and the dialog state is removed from the session. Every call is
 * logged as success or failure.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.joindata.Geocode;
import com.obbelio.map.tools.joindata.JoinCommand;
import com.obbelio.map.tools.joindata.JoinCopy;
import com.obbelio.map.tools.joindata.Link;

import java.io.File;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Map;
import java.util.TreeMap;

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

public class Apply extends Action {
    private static final Log log = LogFactory.getLog(Apply.class);


    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws
            ServletException {
        HttpSession session = request.getSession(false);
        String status = "fail";
        String pathname = "";
        String tableDesc = "";
        String tableGeo = "";
        String tableDescID = "";
        String tableGeoID = "";
        Principal caller = (Principal) session.getAttribute("user.principal");

        Map logInfos = new TreeMap();
        try {
            JoinDataForm joinDataForm = (JoinDataForm) session.
                    getAttribute("joinDataForm");

            String mapInstanceKey = joinDataForm.getMapInstanceKey();

            MapWrapper mapWrapper = null;
            // An empty map instance key means no map is open. In that case no layer is added and
            // the action returns to the "return" page instead of closing.
            if (!mapInstanceKey.equals("")) {
                mapWrapper = MapStore.getMapWrapper(mapInstanceKey, session);
                String workspaceKey = mapWrapper.getWorkspace().getKey();

                logInfos.put("WorkspaceKey", workspaceKey);
                logInfos.put("MapInstanceKey", mapInstanceKey);
            }

            JoinCommand cmd = getSaveCommand(joinDataForm);

            tableDesc = joinDataForm.getDescTableFile();
            logInfos.put("DataTable", tableDesc);
            cmd.setDataTable(tableDesc);

            tableDescID = joinDataForm.getDescTableID();
            logInfos.put("DataTableID", tableDescID);
            cmd.setDataTableID(tableDescID);

            tableGeo = joinDataForm.getGeoTableFile();
            logInfos.put("GeoTable", tableGeo);
            cmd.setGeoTable(tableGeo);

            tableGeoID = joinDataForm.getGeoTableID();
            logInfos.put("GeoTableID", tableGeoID);
            cmd.setGeoTableID(tableGeoID);

            String validNativePathname = null;

            String saveFolder = joinDataForm.getSaveFolder();
            String root = "httpSessionData" + session.getId();

            if (saveFolder == null || saveFolder.trim().equals("")) {
                throw new Exception("Directory to save table is mandatory, it must not be empty.");
            }

            String layerName = joinDataForm.getLayerName();

            // Checked before the path is built, so a blank name never resolves to the save folder
            // itself.
            if (layerName == null || layerName.trim().length() == 0) {
                throw new ServletException("Layer name must not be empty.");
            }
            pathname = saveFolder + "/" + layerName;

            logInfos.put("NewTablePathName", pathname);

            String nativePathname = RootReference.
                    getAbsolutePathFromRootDependantPath(pathname, session);
            String folderNativePathname = RootReference.
                    getAbsolutePathFromRootDependantPath(saveFolder, session);
            // Rejects names such as "../x" that would resolve outside the chosen folder.
            if (!isInsideFolder(folderNativePathname, nativePathname)) {
                throw new ServletException("Layer name must designate a table inside the save directory.");
            }
            validNativePathname = nativePathname;
            // The join writes the name plus .TAB, unless it ends with .tab in any case (Link.save): the
            // counter goes before that extension, and the share names the file written.
            String typed = nativePathname.toUpperCase().endsWith(".TAB")
                    ? nativePathname.substring(nativePathname.length() - 4) : "";
            String base = nativePathname.substring(0, nativePathname.length() - typed.length());
            String extension = typed.equals("") ? ".TAB" : typed;
            // file is the name Link.save will write, while validNativePathname is the name passed
            // to the command. They differ only in the ".TAB" suffix added when none was typed.
            File file = new File(base + extension);

            // append a counter until the name is free
            int n = 1;
            // For example, "/d/roads" with "/d/roads.TAB" already present tries "/d/roads1", which
            // is checked as "/d/roads1.TAB". "/d/roads.tab" becomes "/d/roads1.tab".
            while (file.exists()) {
                validNativePathname = base + n + typed;
                file = new File(base + n + extension);
                n++;
            }

            cmd.setNewTableName(validNativePathname);
            Table table = cmd.save();
            // Shares the file path checked above, not the name passed to the command, so the share
            // points at the file on disk.
            shareTable(file.getPath(), caller);
            status = "ok";

            if (!mapInstanceKey.equals("")) {
                String mapLayerName = joinDataForm.getLayerName();
                mapWrapper.addLayer(table, mapLayerName);

            }

            // Removes the dialog handlers and form for this join, so the next join starts from a
            // clean state.
            session.removeAttribute("selectTableDialogHandler");
            session.removeAttribute("newTableSelectFolderDialogHandler");
            session.removeAttribute("joinDataForm");

            if (joinDataForm.getMapInstanceKey().equals("")) {
                ActionForward af = mapping.findForward("return");
                return new ActionForward("return",
                                         af.getPath() + "?error=" + status +
                                         "&path=" +
                                         URLEncoder.encode(joinDataForm.
                        getSaveFolder(),
                        "utf-8"), true);
            } else {
                return mapping.findForward("close");
            }
        } catch (Exception e) {
            log.error("", e);
            throw new ServletException(e);
        } finally {
            // Runs even when an exception is rethrown, so failures are logged with the entries
            // gathered so far.
            OperationLogger operationLogger = OperationLogger.getLogger();
            operationLogger.log("MapData", caller, "ok".equals(status) ? "yes" : "no",
                                request, logInfos);
        }
    }

    /**
     * "geocode" selects Geocode. For any other type, "linkCopy" selects JoinCopy and "linkLive"
     * selects Link, and any other link type is rejected with an exception.
     */
    JoinCommand getSaveCommand(JoinDataForm joinDataForm) throws Exception {
        JoinCommand cmd = null;
        if ("geocode".equals(joinDataForm.getType())) {
            cmd = new Geocode();
        } else {

            if (!"geocode".equals(joinDataForm.getType())) {
                if ("linkCopy".equals(joinDataForm.
                                                  getLinkType())) {
                    cmd = new JoinCopy();
                } else if ("linkLive".equals(joinDataForm.
                        getLinkType())) {
                    cmd = new Link();

                } else {
                    throw new UnsupportedOperationException(
                            "Unknown link type : " +
                            joinDataForm.getLinkType());
                }
            }
        }

        return cmd;
    }

    /**
     * Both paths are made canonical, which resolves "..", so the prefix test compares real
     * locations. The trailing separator makes "/a/bc" fail for folder "/a/b", and the folder
     * itself does not count as inside.
     */
    private static boolean isInsideFolder(String folder, String pathname) throws java.io.IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(pathname).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private void shareTable(String pathname, Principal caller) throws Exception {
        // A share is created only when none exists yet for this path, so saving over a reused name
        // keeps the existing share.
        if (SharedTable.get(pathname) == null){
        SharedTable share = new SharedTable(pathname);
        share.create(caller);
        }
    }

}
