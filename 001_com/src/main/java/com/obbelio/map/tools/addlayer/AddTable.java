/*
 * Handles the post-back from the file dialog. It reads the GeobaseHandler that OpenAddTableWindow
 * stored in the session under the shared handler ID and, if the user approved the dialog,
 * registers the first selected file as a table in the map instance's workspace. The table name is
 * the file name with any ".tab" suffix removed. When that name is already used by a table backed
 * by a different file, numeric suffixes are tried in turn, and nothing is added if one of those
 * names already points to the same file. The outcome is written to the operation log, and the
 * client is redirected to the window-exit page.
 */
package com.obbelio.map.tools.addlayer;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is called by the file dialog
 */
public class AddTable extends Action
        implements ServerProtocolString {

    private final String HANDLER_ID = "AddLayerAddTableWindowID";


    /**
     * AddTable
     * <p/>
     * When this AddTable action's url is called from the client, method
     * execute is called with following parameters:
     * <p/>
     * mapInstanceKey : Key of the MapWrapper instance
     * the call apply to
     *
     * @param mapping  Struts mapping object
     * @param form     Struts form object
     * @param request  Original request object
     * @param response Original response object
     * @return Destination action where go to
     * @throws java.io.IOException		..
     * @throws javax.servlet.ServletException	..
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        try {
            // Stays "no" unless a file is actually added, so a cancelled dialog or an empty
            // selection is logged as a failure.
            String success = "no";
            //Get the key of the map instance
            final String mapInstanceKey =
                    request.getParameter("mapInstanceKey");
            // Each missing input raises a NullPointerException, which the outer catch wraps in a
            // ServletException. These checks run before the inner try, so no operation-log entry
            // is written for them.
            if (mapInstanceKey == null) {
                throw new NullPointerException();
            }
            // Collects the values sent to the operation log: the folder and, for the added file,
            // "table" plus its index.
            Map map = new LinkedHashMap();
            //Get the session, if no session throw an exception
            HttpSession session = request.getSession(false);
            if (session == null) {
                throw new NullPointerException();
            }
            //Get the user's principal from the session
            Principal caller = (Principal)
                    session.getAttribute("user.principal");
            if (caller == null) {
                throw new NullPointerException();
            }
            String error = null;
            Exception exception = null;

            Locale locale = SetLocaleTag.processLocale(request);
            if (locale == null) {
                throw new NullPointerException();
            }
            ResourceBundle rb =
                    ResourceBundle.getBundle("com.obbelio.map.geobase." +
                            "LocalString", locale);
            // This is the same session key that OpenAddTableWindow writes, so that action must
            // have run earlier in this session for a handler to be found here.
            GeobaseHandler handler = (GeobaseHandler)
                    session.getAttribute(HANDLER_ID);
            try {
                int tableIndex = 0;
                //Get the path where the pick file is
                NodeList nodeList = handler.getNodeList();

                if (nodeList == null) {
                    throw new NullPointerException();
                }

                // Root-dependent path of the folder shown in the dialog; it is resolved to a
                // native path further down before the File is built.
                String folder = nodeList.getPathname();
                map.put("folder",
                        folder);
                //Get the list of selected files; the folder represents a
                // relative path that is a reference to the root.
                Collection selectedFilesCollection =
                        handler.getSelectedFiles();
                if (selectedFilesCollection != null) {
                    Iterator it = selectedFilesCollection.iterator();
                    //If the "OK"button is not pushed, nothing is done
                    if (handler.isApproved()) {
                        // Only the first selected file is handled; the dialog opened by
                        // OpenAddTableWindow is set to single selection.
                        if (it.hasNext()) {
                            String fileName = (String) it.next();
                            map.put("table" + tableIndex,
                                    fileName);
                            String nativePathname =
                                    RootReference.getAbsolutePathFromRootDependantPath(
                                            folder,
                                            session);
                            File file = new File(nativePathname,
                                    fileName);
                            MapWrapper mapWrapper =
                                    MapStore.getMapWrapper(mapInstanceKey,
                                            session);
                            Workspace workspace =
                                    mapWrapper.getWorkspace();
                            // Example: "Roads.TAB" becomes "Roads"; the suffix test ignores case,
                            // and the last four characters are cut off.
                            String workspaceTableName = fileName;
                            if (fileName.toLowerCase().endsWith(".tab")) {
                                workspaceTableName = fileName.
                                        substring(0,
                                                fileName.length() - 4);
                            }
                            Table workspaceTable =
                                    workspace.getTable(workspaceTableName);
                            // An existing table with this name is kept as it is when it points to
                            // the same file. Otherwise, with "Roads" taken by another file,
                            // "Roads1", "Roads2" and so on are looked up. If a free name is
                            // reached, the file is added under it. If a table with the same file
                            // is found, the loop breaks with workspaceTable non-null and nothing
                            // is added.
                            if (workspaceTable != null) {
                                if (!equals(workspaceTable, file)) {
                                    int i = 1;
                                    workspaceTable = workspace.
                                            getTable(workspaceTableName +
                                                    i);
                                    while (workspaceTable != null) {
                                        if (equals(workspaceTable, file)) {
                                            break;
                                        } else {
                                            i++;
                                            workspaceTable =
                                                    workspace.
                                                            getTable(
                                                                    workspaceTableName +
                                                                            i);
                                        }
                                    }
                                    if (workspaceTable == null) {
                                        workspace.addTable(workspaceTableName +
                                                        i,
                                                file);
                                    }
                                }
                            } else {
                                workspace.addTable(workspaceTableName,
                                        file);
                            }
                            workspaceTableName = null;
                            fileName = null;
                            success = "yes";
                            tableIndex++;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the add step leaves as a ServletException, after the finally
                // block has logged it with success still "no".
                throw new ServletException(e);
            } finally {
                OperationLogger operationLogger =
                        OperationLogger.getLogger();
                operationLogger.log("ProjectAddTable",
                        caller,
                        success,
                        request,
                        map);
            }
            // The second argument makes this a redirect rather than a forward, so the browser
            // itself loads the exit page.
            return new ActionForward("AddTableWindowExit.jsp", true);
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Returns false when the table has no MapInfo table or file. A ".tab" suffix in any case is
     * dropped from both files before File.equals compares the abstract paths.
     */
    private boolean equals(Table table, File other) {
        if (table.getMapInfoTable() == null) {
            return false;
        }
        if (table.getMapInfoTable().getFile() == null) {
            return false;
        }
        File tableFile = table.getMapInfoTable().getFile();
        // Example: "/data/Roads.TAB" and "/data/roads.tab" become "/data/Roads" and "/data/roads".
        // File.equals then compares these abstract paths, which is case-sensitive on Unix-like
        // systems and not on Windows.
        if (tableFile.getName().toLowerCase().endsWith(".tab")) {
            tableFile = new File(tableFile.getParentFile(),
                    tableFile.getName().
                            substring(0,
                                    tableFile.getName().length() -
                                            4));
        }
        if (other.getName().toLowerCase().endsWith(".tab")) {
            other = new File(other.getParentFile(),
                    other.getName().
                            substring(0,
                                    other.getName().length() -
                                            4));
        }
        return tableFile.equals(other);
    }
}
