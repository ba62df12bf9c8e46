/*
 * Rewrites the drilldown configuration in a workspace's properties and saves it. execute loads the
 * workspace by key, removes every key under the drilldown prefix, then writes one
 * componentMaps.<n> group per layer ID in the comma-separated list, numbered from 1 in list order.
 * Each listed layer ID needs a label column registered through addLayerLabelColumn before execute,
 * and these keys are the ones LocationBaseDrilldownManager reads back.
 */
package com.obbelio.map.tools.drilldown.server;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.om.WorkspaceUnreadableException;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateDrilldownCommand extends AbstractWorkspaceEditorCommand {

    private static final Log log = LogFactory.getLog(UpdateDrilldownCommand.class);

    /**
     * Comma-separated workspace layer IDs; their order sets the drilldown levels.
     */
    String drilldownLayerIndexesString = "";

    String hierarchyManager = "com.obbelio.map.tools.drilldown.server.LocationBaseDrilldownManager";

    String initWithZoom = "false";

    /**
     * Label column per layer ID, filled by addLayerLabelColumn and read when each level is
     * written.
     */
    Map layerLabel = new TreeMap();

    @Override
    public void execute() throws java.lang.Exception {
        // Checked outside the try, so an unready command fails with a plain RuntimeException.
        if (!this.isReadyToCallExecute()) {
            throw new RuntimeException("command.not.ready");
        }
        try {
            workspace = ServerWorkspaceFactory.get(workspaceKey);

            WorkspaceProperties properties = workspace.getProperties();

            updateDrilldownLayers(properties);

            workspace.saveProperties();
        } catch (Throwable e) {
            log.error(e);
            // Any failure is logged and rethrown as RemoteException, and saveProperties is then
            // not reached.
            throw new RemoteException("", e);
        }
    }

    public void addLayerLabelColumn(String labelColumn, String layerID) {
        this.layerLabel.put(layerID, labelColumn);
    }

    @Override
    public boolean isReadyToCallExecute() {
        if (workspaceKey != null && drilldownLayerIndexesString != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * we assume the drilldown layer is ready the workspace properties
     */
    private void updateDrilldownLayers(WorkspaceProperties properties) throws WorkspaceUnreadableException {
        // clear the previous drilldown settings

        Enumeration enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            // Every drilldown key goes, including the top flag and hierarchyManager, so a list
            // holding no layer IDs leaves no drilldown configured.
            if (key.startsWith("com.obbelio.map.tools.drilldown.server")) {
                properties.removeProperty(key);
            }
        }

        if (drilldownLayerIndexesString.equals(",")) return; // rien de rien

        if (drilldownLayerIndexesString.startsWith(",")) {
            drilldownLayerIndexesString = drilldownLayerIndexesString.substring(drilldownLayerIndexesString.indexOf(","));
        }

        int i = 1;

        if (drilldownLayerIndexesString != null) {
            // StringTokenizer skips empty tokens; example: ",12,7" gives level 1 for layer 12 and
            // level 2 for layer 7.
            StringTokenizer st = new StringTokenizer(drilldownLayerIndexesString, ",");
            while (st.hasMoreElements()) {
                String layerID = st.nextToken();
                LayerInterface layer = workspace.getGeoset().findLayerByID(layerID);
                PersistentTable table = (PersistentTable) workspace.getTable(layer.getName());
                // A layer ID without a registered label column makes this call fail.
                String labelColumn = layerLabel.get(layerID).toString();
                // The shared keys are rewritten with the same values on each pass.
                properties.setProperty("com.obbelio.map.tools.drilldown.server", "true");
                properties.setProperty("com.obbelio.map.tools.drilldown.server.initWithZoom", this.initWithZoom);
                // file and levelID both get the table file name, which the manager matches against
                // its tables; featureIDCol is always "1".
                properties.setProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + i + ".file", table.getFile().getName());
                properties.setProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + i + ".levelID", table.getFile().getName());
                properties.setProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + i + ".featureIDCol", "1");
                properties.setProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + i + ".featureCaptionCol", labelColumn);
                properties.setProperty("com.obbelio.map.tools.drilldown.server.hierarchyManager", this.hierarchyManager);
                i++;
            }
        }
    }

    public void setTablesInDrilldown(String layerIndexes) {
        this.drilldownLayerIndexesString = layerIndexes;
    }

    public void setHierarchyManager(String manager) {
        this.hierarchyManager = manager;
    }

    public void setInitWithZoom(String initWithZoom) {
        this.initWithZoom = initWithZoom;
    }

}
