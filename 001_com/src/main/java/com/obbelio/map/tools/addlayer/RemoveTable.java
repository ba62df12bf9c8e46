package com.obbelio.map.tools.addlayer;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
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
 * This Class will process the RemoveTable.do action executed from client
 */
public class RemoveTable extends Action
        implements ServerProtocolString {
    private final static Log log = LogFactory.getLog(RemoveTable.class);

    /**
     * Same session key OpenAddTableWindow uses to store the file dialog's GeobaseHandler.
     */
    private final String HANDLER_ID = "AddLayerAddTableWindowID";


    /**
     * execute
     * <p/>
     * It'll remove every table selected from the layer-tree and from the
     * workspace.
     * <p/>
     * When the user calls this method, the following parameters are used:
     * <p/>
     * mapInstanceKey : Key of the MapWrapper instance
     * the call apply to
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
        try {
            //Get the key of the map instance
            String mapInstanceKey =
                    request.getParameter("mapInstanceKey");

            // getSession() creates a session if none exists, so caller may be null.
            Principal caller = (Principal)
                    request.getSession().getAttribute("user.principal");
            String error = null;
            //Get the session
            HttpSession session = request.getSession();
            Exception exception = null;
            Locale locale = SetLocaleTag.processLocale(request);
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map"
                    + ".geobase.LocalString",
                    locale);
            GeobaseHandler handler = (GeobaseHandler)
                    session.getAttribute(HANDLER_ID);

            // Stays null on the confirmation path, so asking for confirmation writes no log entry.
            OperationLogger operationLogger = null;
            String success = "no";
            Map map = new LinkedHashMap();
            try {
                //Retrieve data from the request
                String[] tableNames = request.getParameterValues("table");
                //Retrieve the name of the selection.
                rb = ResourceBundle.getBundle("com.obbelio.map.tools." +
                        "browse.server.browseTable",
                        locale);
                // Must resolve the same text AddLayer uses for the selection, or the selection
                // would be treated as a table.
                String selectionName = rb.getString("selection");
                //Get the wrap of the map which represented by the key "
                // mapInstanceKey".
                MapWrapper mapWrapper = MapStore.getMapWrapper(
                        mapInstanceKey, request.getSession(false));
                //Get the geoset of the workspace.
                Geoset geoset = mapWrapper.getWorkspace().getGeoset();

                //Retrieve the boolean which inform if we must ask a
                //confirmation or not. <code>True</code> means no confirmation
                // requested, <code>false</code> means confirmation requested.
                boolean confirmed = Boolean.valueOf(request.getParameter("confirmed")).booleanValue();
                //If we need a confirmation, build a list of the layers which
                // will be removed and forward it to the confirmation.
                if (!confirmed) {
                    //The list of the tables which will be removed.
                    List layersToRemove = new LinkedList();
                    // A missing or non-"true" confirmed parameter reads as false, so the first
                    // request only lists layers.
                    for (int i = 0; i < tableNames.length; i++) {
                        //The selection is skipped; only tables present in
                        // the geoset are listed.
                        if (!tableNames[i].equals(selectionName)) {
                            // A table added several times appears once per matching layer in this
                            // list.
                            for (int j = 0; j < geoset.size(); j++) {
                                LayerInterface layerI = geoset.layerAt(j);
                                if (layerI.getName().equals(tableNames[i])) {
                                    layersToRemove.add(layerI.getName());
                                }
                            }
                        }
                    }
                    //If there is at least one table to remove, the forward is
                    // a confirm.
                    if (layersToRemove.size() > 0) {
                        request.setAttribute("layersToRemove",
                                layersToRemove);
                        // If no requested name matches a layer, this is skipped and the removal
                        // below runs without confirmation.
                        return mapping.findForward("confirm");
                    }
                }
                //The case where no confirmation is needed
                operationLogger = OperationLogger.getLogger();
                //We will treat each table, children first..., and in case of 2
                // or more same table (case where tables are added more than one
                // time) we treat each occurence.
                for (int i = 0; i < tableNames.length; i++) {
                    //The selection is skipped
                    if (!tableNames[i].equals(selectionName)) {
                        LayerInterface layerI = null;
                        map.put("table" + i,
                                tableNames[i]);
                        // Names the log keys for the layer found and its children.
                        int layerIndex = 0;
                        //If the given table names has been added more than one
                        // time, remove all of them.
                        while ((layerI = findTableLayerByName(geoset,
                                tableNames[i])) != null) {
                            //List of the children (Layer) which must be removed
                            List layersToRemove = new ArrayList();
                            //For each tables in the geoset, if this table is
                            // one of the children of the table which will be
                            // removed, add it to the list "layersToRemove".
                            for (int j = 0; j < geoset.size(); j++) {
                                // Children are collected before any removal, so the geoset is not
                                // modified while it is indexed.
                                LayerInterface child = geoset.layerAt(j);
                                if (geoset.getParentLayerID(child) !=
                                        layerI.getLayerID()) {
                                    continue;
                                }
                                // The layer itself is never treated as its own child.
                                if (child.getLayerID() == layerI.getLayerID()) {
                                    continue;
                                }
                                layersToRemove.add(child);
                            }
                            //For every table in the list "layersToRemove", put
                            // his name in the log map, remove it from the
                            // geoset and from the map instance.
                            int j = 0;
                            while (!layersToRemove.isEmpty()) {
                                LayerInterface child = (LayerInterface)
                                        layersToRemove.remove(0);
                                map.put("tableLayer" + layerIndex +
                                        "Layer" + j,
                                        child.getName());
                                // Each child is removed from the geoset and, if present there,
                                // from the MapJ layers keyed by its layer ID as a string.
                                geoset.remove(child);
                                String childLayerID = child.getLayerID() + "";
                                if (mapWrapper.getMapJ().getLayers().get(
                                        childLayerID) != null) {
                                    mapWrapper.getMapJ().getLayers().
                                            remove(childLayerID);
                                }
                                j++;
                            }
                            //After all the children have been removed, the
                            // table found is removed
                            if (layerI instanceof TableLayer) {
                                // The parent goes after its children. The while loop ends only
                                // when no table layer with this name remains in the geoset.
                                geoset.remove(layerI);
                                map.put("tableLayer" + layerIndex,
                                        layerI.getName());
                                mapWrapper.getMapJ().getLayers().
                                        remove(layerI.getLayerID() + "");
                            }
                            layerIndex++;
                        }
                        // The workspace table is removed even when no layer with that name was
                        // found.
                        mapWrapper.getWorkspace().removeTable(tableNames[i]);
                    }
                }
                success = "yes";
            } catch (Exception e) {
                // The exception is passed to the error page as a request attribute. The finally
                // block logs only if the logger was already obtained.
                log.error("", e);
                request.setAttribute("error", e);
                return mapping.findForward("error");
            } finally {
                if (operationLogger != null) {
                    operationLogger.log("ProjectRemoveTable",
                            caller,
                            success,
                            request,
                            map);
                }
            }
        } catch (Exception e) {
            // Failures outside the inner try, such as building the locale bundle, also go to the
            // error forward.
            request.setAttribute("error", e);
            return mapping.findForward("error");
        }
        return mapping.findForward("done");
    }

    private static LayerInterface findTableLayerByName(Geoset geoset, String name) {
        for (int k = 0; k < geoset.size(); k++) {
            LayerInterface layer = geoset.layerAt(k);
            if (layer instanceof TableLayer && name.equalsIgnoreCase(layer.getName())) {
                return layer;
            }
        }
        return null;
    }
}
