package com.obbelio.map.tools.addlayer;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.MapWrapperHandler;
import com.obbelio.map.server.ServerProtocolString;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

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
 * This Class will process the AddLayer.do action executed from client
 */
public class AddLayer extends Action
        implements ServerProtocolString {
    private final static Log log = LogFactory.getLog(AddLayer.class);


    /**
     * Same session key OpenAddTableWindow uses to store the file dialog's GeobaseHandler.
     */
    private final String HANDLER_ID = "AddLayerAddTableWindowID";


    /**
     * execute
     * <p/>
     * When this AddLayer action's url is called from the client,
     * method execute is called with following parameters:
     * <p/>
     * mapInstanceKey : Key of the MapWrapper instance
     * the call apply to
     * <p/>
     * TO DO: awful thing: when a table is added, is add visual descriptions
     * let so comment in anonymous call-backs...
     *
     * @param mapping  Struts mapping object
     * @param form     Struts form object
     * @param request  Original request object
     * @param response Original response object
     * @return Destination action where go to
     * @throws java.io.IOException		...
     * @throws javax.servlet.ServletException	...
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        // Default outcome. A table whose name matches the selection name switches this to
        // "rename", and that forward then stands for the rest of the loop.
        ActionForward actionForward = mapping.findForward("done");
        Map map = new LinkedHashMap();
        // Stays "no" unless every requested table is handled without an exception. The finally
        // block logs it on every path.
        String success = "no";
        //Get the session if there's one
        HttpSession session = request.getSession(false);
        //If there is no session, forward to the error page.
        if (session == null) {
            Locale locale = SetLocaleTag.processLocale(request);
            ResourceBundle rbAddLayer =
                    ResourceBundle.getBundle("com.obbelio.map.tools." +
                            "addlayer.LocalStrings", locale);
            String message = rbAddLayer.getString(
                    "error.session_timeout");
            request.setAttribute("message", message);
            actionForward = mapping.findForward("error");
            return actionForward;
        }
        // This locale builds the bundles used by every error message below.
        Locale locale = SetLocaleTag.processLocale(request);
        //Get the user's principal from the session.
        Principal caller = (Principal)
                session.getAttribute("user.principal");

        ResourceBundle rbAddLayer =
                ResourceBundle.getBundle("com.obbelio.map.tools." +
                        "addlayer.LocalStrings", locale);
        //Check if the user is logged in
        if (caller == null) {
            String message = rbAddLayer.
                    getString("error.mapwrapper_not_found");
            request.setAttribute("message", message);
            actionForward = mapping.findForward("error");
            return actionForward;
        }
        // Anything thrown outside the inner try, including from the inner catch itself, becomes a
        // ServletException. The operation log below still runs.
        try {
            //Get the key of the map instance
            String mapInstanceKey = request.getParameter("mapInstanceKey");
            //Use to store message and put it in the error page.
            String error = null;
            Exception exception = null;
            ResourceBundle rb =
                    ResourceBundle.getBundle("com.obbelio.map.geobase." +
                            "LocalString", locale);

            //Use to store the last table added
            String lastTableAdded = "";
            // Failures while adding tables are reported through the "error" forward, not thrown to
            // the container.
            try {
                //Get the wrap of this map instance. The key is used to
                //retrieve this wrap.
                final MapWrapper mapWrapper = MapStore.getMapWrapper(
                        mapInstanceKey, session);
                // Returning here still runs the outer finally, so the attempt is logged with
                // success "no".
                if (mapWrapper == null) {
                    rbAddLayer =
                            ResourceBundle.getBundle("com.obbelio.map." +
                                    "tools.addlayer.LocalStrings",
                                    locale);
                    String message = rbAddLayer.
                            getString("error.mapwrapper_not_found");
                    request.setAttribute("message", message);
                    actionForward = mapping.findForward("error");
                    return actionForward;
                }

                //Get the table(s) which must be added from the request.
                String[] tableNames = request.getParameterValues("table");

                //Get the name of the selection which will be created.
                String selectionName = getSelectionName(locale);

                // LinkedHashMap keeps these log entries in the order they are put.
                map.put("mapInstanceKey",
                        mapInstanceKey);
                map.put("workspaceKey",
                        mapWrapper.getWorkspace().getKey());
                map.put("selectionName",
                        selectionName);

                // lastTableAdded is set before any work on the table, so an error message names
                // the table that failed.
                for (int i = 0; i < tableNames.length; i++) {
                    lastTableAdded = tableNames[i];
                    map.put("table" + i,
                            tableNames[i]);
                    //If the selection name and one of the table to add are
                    //equals, rename the selection.
                    if (tableNames[i].equals(selectionName)) {
                        String name = SetUniqueSelectionName(mapWrapper,
                                locale);
                        request.setAttribute("newName", name);
                        actionForward = mapping.findForward("rename");
                        continue;
                    }
                    // A name with no matching type below reaches the UnsupportedOperationException
                    // branch. The catch block turns that into an error page.
                    Table table =
                            mapWrapper.getWorkspace().getTable(tableNames[i]);
                    //If the table to add is a persistentTable and if the
                    // use has the permission, add it.
                    if (table instanceof PersistentTable) {
                        File file = ((PersistentTable) table).getFile();
                        SharedTable sharedTable = new SharedTable(file.
                                getCanonicalPath());
                        if (sharedTable.
                                checkPermission(caller,
                                        Permissions.USE)) {
                            //Call the mapWrapper.addLayer method and pass
                            //an anonymous call-back.
                            mapWrapper.addLayer(tableNames[i],
                                    new MapWrapperHandler() {
                                        // Replaces whatever visual descriptions the layer has with
                                        // exactly one, built from the default brush, line, pen and
                                        // symbol.
                                        public void beforeAddLayer(
                                                TableLayer layer) {
                                            //Set the default visual
                                            //descriptions
                                            List<VisualDescription> visualDescriptions = new
                                                    ArrayList<VisualDescription>();
                                            visualDescriptions.add(
                                                    new VisualDescription(
                                                            Brush.
                                                                    getDefaultBrush(),
                                                            Line.
                                                                    getDefaultLine(),
                                                            Pen.
                                                                    getDefaultPen(),
                                                            Symbol.
                                                                    getDefaultSymbol()
                                                    ));
                                            layer.setVisualDescriptions(visualDescriptions);
                                        }
                                    });
                        }
                    }
                        //If the table to add is a queryTable and if the use
                        // has the permission on all the source tables, add
                        // it.
                    else if (table instanceof QueryTable) {
                        // Source tables are looked up in this map's workspace.
                        Table[] tables = ((QueryTable) table).
                                getSourceTables(mapWrapper.
                                        getWorkspace());
                        // Query tables pass only if every source table, including sources of
                        // nested query tables, grants USE. Only query and selection tables put the
                        // workspace into the MapJ application properties before addLayer.
                        if (checkPermission(caller,
                                tables,
                                mapWrapper.getWorkspace())) {
                            //Put the workspace instance in
                            //applicationProperties
                            mapWrapper.getMapJ().
                                    getApplicationProperties().
                                    put("workspace", mapWrapper.
                                            getWorkspace());
                            //Call the mapWrapper.addLayer method and pass
                            // an anonymous call-back.
                            mapWrapper.addLayer(tableNames[i],
                                    new MapWrapperHandler() {
                                        // Same single default visual description as for persistent
                                        // tables.
                                        public void beforeAddLayer(
                                                TableLayer layer) {
                                            List<VisualDescription> visualDescriptions = new
                                                    ArrayList<VisualDescription>();
                                            visualDescriptions.add(
                                                    new VisualDescription(
                                                            Brush.
                                                                    getDefaultBrush(),
                                                            Line.
                                                                    getDefaultLine(),
                                                            Pen.
                                                                    getDefaultPen(),
                                                            Symbol.
                                                                    getDefaultSymbol()
                                                    ));
                                            layer.setVisualDescriptions(visualDescriptions);
                                        }
                                    });
                        }
                    }
                        //If the table to add is a selectionTable and if the
                        // use has the permission on the source table, add
                        // it.
                    else if (table instanceof SelectionTable) {
                        // The permission check resolves the selection's source table by name in
                        // the workspace.
                        if (checkPermission(caller,
                                new Table[]{table},
                                mapWrapper.getWorkspace())) {
                            //Put the workspace instance in
                            //applicationProperties
                            mapWrapper.getMapJ().
                                    getApplicationProperties().
                                    put("workspace", mapWrapper.
                                            getWorkspace());
                            //Call the mapWrapper.addLayer method and pass
                            // an anonymous call-back.
                            mapWrapper.addLayer(tableNames[i],
                                    new MapWrapperHandler() {
                                        // Same single default visual description as for persistent
                                        // tables.
                                        public void beforeAddLayer(
                                                TableLayer layer) {
                                            List<VisualDescription> visualDescriptions = new
                                                    ArrayList<VisualDescription>();
                                            visualDescriptions.add(
                                                    new VisualDescription(
                                                            Brush.
                                                                    getDefaultBrush(),
                                                            Line.
                                                                    getDefaultLine(),
                                                            Pen.
                                                                    getDefaultPen(),
                                                            Symbol.
                                                                    getDefaultSymbol()
                                                    ));
                                            layer.setVisualDescriptions(visualDescriptions);
                                        }
                                    });
                        }
                    } else {
                        // Aborts the remaining tables. Tables already added in earlier iterations
                        // stay on the map.
                        throw new UnsupportedOperationException(
                                "AddLayer : unknown use case " +
                                        "for table type of " + table.
                                        getClass());
                    }
                }
                // Reached only after every requested table went through the loop.
                success = "yes";
            } catch (Exception e) {
                log.error("", e);
                // The exception message is tried as a key in the AddLayer bundle. A missing key
                // makes getString throw, which is swallowed and leaves message null.
                String messageKey = e.getMessage();
                String message = null;
                try {
                    message = rbAddLayer.getString(messageKey);
                } catch (Exception ex) {
                }
                if (message != null) {
                    // Bundle messages take the table name as {0}. For example "Cannot add {0}"
                    // with table "roads" gives "Cannot add roads".
                    message = MessageFormat.format(message,
                            new Object[]{lastTableAdded});
                    request.setAttribute("message", message);
                } else {
                    // Fallback for exceptions whose message is not a known key.
                    message = rbAddLayer.
                            getString("error.cannot_add_layer");
                    message = MessageFormat.format(message,
                            new Object[]{lastTableAdded});
                    request.setAttribute("message", message);
                }
                actionForward = mapping.findForward("error");
                return actionForward;
            }
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Runs for every outcome past the principal check: success, the error forward, the
            // missing-wrapper return and exceptions.
            OperationLogger operationLogger =
                    OperationLogger.getLogger();
            operationLogger.log("ProjectAddLayer",
                    caller,
                    success,
                    request,
                    map);
        }
        return actionForward;
    }

    /**
     * Will return the name of the selection
     *
     * @param loc Locale of the user
     * @return the name of the selection.
     */
    private String getSelectionName(Locale loc) {
        // Localized selection name. RemoveTable reads the same bundle key to skip the selection.
        ResourceBundle rb =
                ResourceBundle.getBundle("com.obbelio.map.tools." +
                        "browse.server.browseTable", loc);
        return rb.getString("selection");
    }

    /**
     * This method will find a unique selection name
     *
     * @param mapWrapper MapWrapper of the MapInstance to add the table
     * @param loc        Locale of the user
     * @return the selection name found
     */
    private String SetUniqueSelectionName(MapWrapper mapWrapper, Locale loc) {
        // Returns the first free name with a numeric suffix starting at 1. If "Selection1" and
        // "Selection2" exist, it returns "Selection3". The bare name itself is not tested.
        String selectionName = getSelectionName(loc);
        int i = 1;
        while (mapWrapper.
                getWorkspace().getTable(selectionName + i) != null) {
            i++;
        }
        return selectionName + i;
    }

    /**
     * checkPermission
     * <p/>
     * This method check that all permissions are OK for each table
     * needed.
     *
     * @param caller    The user's principal
     * @param tables    Table(s) of the action to check
     * @param workspace Workspace of the map instance
     * @throws java.io.IOException		...
     * @throws java.lang.Exception		...
     */
    public boolean checkPermission(Principal caller,
                                   Table[] tables,
                                   Workspace workspace)
            throws IOException, Exception {
        // An empty array yields true.
        boolean checkPermission = true;
        for (int i = 0; i < tables.length; i++) {
            Table table = tables[i];
            //If the table is a persistentTable, check the user's
            // permission on its file.
            if (table instanceof PersistentTable) {
                PersistentTable persistentTable = (PersistentTable) table;
                File file = persistentTable.getFile();
                SharedTable sharedTable = new SharedTable(file.
                        getCanonicalPath());
                // Short-circuit: once false, later persistent tables are not checked against
                // SharedTable, but the loop keeps going.
                checkPermission = checkPermission &&
                        sharedTable.checkPermission(caller,
                                Permissions.USE);
            }
                //If the table to add is a queryTable, get all sources tables
                // from the queryTable (can be other queryTables) and call
                // method checkPermission.
            else if (table instanceof QueryTable) {
                QueryTable queryTable = (QueryTable) table;
                // Combines the outcome for the query's source tables with the earlier entries.
                // Source tables that are query tables recurse again.
                checkPermission = checkPermission &&
                        checkPermission(caller,
                                queryTable.getSourceTables(workspace),
                                workspace);
            } else if (table instanceof SelectionTable) {
                SelectionTable selectionTable = (SelectionTable) table;
                // The selection's source table must be a PersistentTable in this workspace. Any
                // other type makes this cast throw.
                PersistentTable persistentTable = (PersistentTable)
                        workspace.getTable(
                                selectionTable.getSourceTableName());
                SharedTable sharedTable = new SharedTable(persistentTable.
                        getFile().
                        getCanonicalPath());
                checkPermission = checkPermission &&
                        sharedTable.checkPermission(caller,
                                Permissions.USE);
            } else {
                // Also reached for a null entry, where getClass() throws instead.
                throw new UnsupportedOperationException("checkPermission " +
                        ": unknown use case for " +
                        "table type of " +
                        table.getClass());
            }
        }
        return checkPermission;
    }
}
