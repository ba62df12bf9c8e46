/*
 * Finds the features under a click on the map image. The click and the view are given through
 * setters: pixel position, map bounds and image size. getFeaturesAt then searches each eligible
 * layer of the workspace. Hits are collected into parallel lists that the getters read by table
 * index. While it runs, it sets the shared map to the client's bounds and size and holds a lock on
 * the map wrapper. A finally block puts back the saved coordinate system, bounds and device bounds
 * afterwards.
 */
package com.obbelio.map.tools.info.server;

import com.obbelio.map.graphics.HitCommand;
import com.obbelio.map.graphics.HitCommandFactory;
import com.obbelio.map.graphics.RegionHitCommand;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchInfoCommand implements Command {

    private static final Log log = LogFactory.getLog(SearchInfoCommand.class);

    /**
     * The map bounds and the image size in pixels that the client saw; they rebuild the same
     * screen-to-map transform the click was made on.
     */
    private double xMin, xMax, yMin, yMax, height, width;

    /**
     * Pixel position of the click on the map image, with its origin at the image's top-left
     * corner.
     */
    private int mouseX, mouseY;

    private String mapInstanceKey;

    private HttpServletRequest req; 

    private Properties properties;

    /**
     * Holds the layer names that had hits. tables, layersID, tablesColumns, tablesColumnsAlias,
     * columnTypes and features each gain one entry together for every such layer, so the same
     * index picks the same layer in each list.
     */
    List tables = new LinkedList();

    List tablesColumns = new LinkedList();

    List columnTypes = new LinkedList();

    List features = new LinkedList();

    /**
     * Gets a title for a layer only through setAliasAndID, which adds nothing when its lookup
     * fails.
     */
    List tablesAlias = new LinkedList();

    List tablesColumnsAlias = new LinkedList();
    
    List layersID = new LinkedList();
    
    public void execute() throws Exception {
        // The pixel position is turned back into text, because getFeaturesAt takes strings and
        // parses them again.
        properties = getFeaturesAt(mouseX + "", mouseY + "", getMapWrapper());
    }

    public MapWrapper getMapWrapper() throws Exception {
        return MapStore.getMapWrapper(mapInstanceKey, req.getSession());
    }

    public boolean isReadyToCallExecute() {
        return true;
    }

    public void reset() {
    }

    /**
     * Get back an ordered list of column names, ordered by their index
     * @return ordered list of column names
     * @throws Exception
     */
    public static Vector getColumnNamesList(MapWrapper mapWrapper,
            FeatureLayer mLayer) throws Exception {
        // Gives an empty Vector when the layer has no table info, and each column name otherwise,
        // in index order from 0.
        TableInfo tableInfo = mLayer.getTableInfo();
        Vector listing = new Vector();

        if (tableInfo != null) {
            for (int i = 0; i < tableInfo.getColumnCount(); i++)
                listing.addElement(tableInfo.getColumnName(i));
        }
        return listing;
    }

    /**
     * Get the features at point
     */
    public Properties getFeaturesAt(String mouseX, String mouseY,
            MapWrapper mapWrapper) throws Exception {
        boolean no_features = true;
        int nbLayers = 0;
        int nbDatasets = 0;
        int LIMITE_FEATURES_BY_LAYER = 10;

        DoubleRect bboxTmp = null;
        DoubleRect widthHeightTmp = null;

        // The shared MapJ's bounds and coordinate system are changed for the search, so the lock
        // keeps other users of this wrapper from seeing the changed state.
        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();

            // Saves the device bounds before they are changed. The coordinate system is switched
            // and the bounds are read afterwards, so the finally block brings back the display
            // system and the bounds seen after that switch.
            widthHeightTmp = mapJ.getDeviceBounds();
            mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
            mapJ.setBounds(mapJ.getBounds());
            bboxTmp = mapJ.getBounds();

            DoubleRect bbox = new DoubleRect(
                    xMin, yMin, xMax, yMax);
            // Gives the map the client's view, so a pixel position maps to the same map coordinate
            // as on the client's image.
            mapJ.setBounds(bbox);
            mapJ.setDeviceBounds(new DoubleRect(0, 0, width,
                    height));

            // where the search actually takes place
            Layers mLayers = mapJ.getLayers();
            Feature feature;

            int n = 0;
            int i = 0;
            int tableCount = 0;
            // Read after the switch above, so this is the display coordinate system that the
            // finally block puts back.
            CoordSys coordsys = mapWrapper.getMapJ()
                    .getNumericCoordSys();
            try {
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();

            WorkspaceProperties wsp = mapWrapper.getWorkspace().getProperties();

            for (i = 0; i < geoset.size(); i++) {
                // Theme layers are passed over; any other layer is cast to TableLayer.
                if (geoset.layerAt(i) instanceof ThemeLayer) {
                    continue;
                }
                TableLayer tableLayer = (TableLayer) geoset.layerAt(i);

                if (tableLayer.isSelectable() && (tableLayer.isVisible())) {
                    // Any value under this workspace property, even an empty one, turns the info
                    // tool off for the layer.
                    String wspKeyForLayer = "display.tool."
                            + "com.obbelio.map.tools.info.client.InfoMapToolInfo" + ".layer."
                            + geoset.layerAt(i).getLayerID();

                    if (wsp.getProperty(wspKeyForLayer) != null) {
                        continue;
                    }

                    mapJ.setDistanceUnits(UnitFactory.createLinearUnit(geoset
                                    .getZoom().getUnit()));
                    // A zoom layer is searched only when the map zoom lies strictly between its
                    // minimum and maximum; with a range of 0 to 5000, a zoom of exactly 5000 skips
                    // the layer.
                    if (!geoset.layerAt(i).isZoomLayer()
                            || ((geoset.layerAt(i).isZoomLayer())
                                    && (mapJ.getZoom() > geoset.layerAt(i)
                                            .getZoomRange().getMin()) && (mapJ
                                    .getZoom() < geoset.layerAt(i)
                                    .getZoomRange().getMax()))) {
                        FeatureSet fSet = null;
                        HitCommand hitCommand = null;
                        try {
                            //recuperer le layer voulu, pour definir les champs souhaites
                            FeatureLayer mLayer = (FeatureLayer) mLayers.get(""
                                    + geoset.layerAt(i).getLayerID());
                            Vector colList = getColumnNamesList(mapWrapper,
                                    mLayer);
                            fSet = null;
                            try {
                                // Switches the numeric system to the layer table's own coordinate
                                // system, so the screen rectangles below turn into that table's
                                // coordinates.
                                mapJ.setNumericCoordSys(mLayer.getTableInfo()
                                        .getCoordSys());
                                try {
                                    hitCommand = HitCommandFactory
                                            .create(mLayer);
                                } catch (RuntimeException e) {
                                    // This one message leaves hitCommand null and the search goes
                                    // on as for a region layer; any other exception goes to the
                                    // catch below, and that layer gives no results.
                                    if (!"Layer with UNDEFINED GEOMETRY"
                                            .equals(e.getMessage())) {
                                        throw e;
                                    }
                                }

                                if ((hitCommand == null)
                                        || (hitCommand instanceof RegionHitCommand)) {
                                    // Region layers, and layers with no hit command, are searched
                                    // with a 1 by 1 pixel rectangle at the click, using a partial
                                    // match.
                                    DoublePoint pixelPoint = new DoublePoint(
                                            Integer.parseInt(mouseX),
                                            Integer.parseInt(mouseY));
                                    DoubleRect pixelRect = mapJ
                                            .transformScreenToNumeric(new DoubleRect(
                                                    pixelPoint,
                                                    1,
                                                    1));

                                    QueryParams qp = new QueryParams(true,
                                        true, false, false, false,
                                        SearchType.partial);
                                    fSet = new RewindableFeatureSet(mLayer
                                        .searchWithinRectangle(colList,
                                            pixelRect, qp));
                                } else {
                                    // Other geometries are searched inside a buffer around the
                                    // click. The buffer is sized by the hit command and the screen
                                    // resolution, and only the minimum bounding rectangle is
                                    // tested. isHit below then keeps only the features that were
                                    // really hit.
                                    DoubleRect dRect = hitCommand
                                            .buildPointBuffer(
                                                    Integer.parseInt(mouseX),
                                                    Integer.parseInt(mouseY),
                                                    hitCommand
                                                            .getBufferRectangleSize(),
                                                    mapWrapper.getWorkspace()
                                                            .getScreenResolution());
                                    DoubleRect rectBufferNum = mapJ
                                            .transformScreenToNumeric(dRect);

                                    QueryParams qp = new QueryParams(true,
                                        true, false, false, false,
                                        SearchType.mbr);
                                    fSet = new RewindableFeatureSet(mLayer
                                        .searchWithinRectangle(colList,
                                            rectBufferNum, qp));
                                }
                            } catch (Throwable e) {
                                // Any failure here, Errors included, is logged and leaves fSet
                                // null, so this layer is skipped and the other layers are still
                                // searched.
                                log.error("InfoCommandDispatcher", e);
                            }

                            if (fSet != null) {
                                TableInfo tableInfo = fSet.getTableInfo();
                                String tableName = geoset.layerAt(i).getName();

                                // Takes the layer name, or the table's name when the layer has
                                // none, then cuts the folder path and the .tab or .mig extension:
                                // C:\data\roads.tab becomes roads.
                                if (tableName == null) {
                                    tableName = tableInfo.getName();
                                }

                                if (tableName.indexOf(".tab") != -1) {
                                    int temp = tableName.lastIndexOf("\\");
                                    int tab = tableName.indexOf(".tab");
                                    tableName = tableName.substring(temp + 1,
                                            tab);
                                }
                                if (tableName.indexOf(".mig") != -1) {
                                    int temp = tableName.lastIndexOf("\\");
                                    int tab = tableName.indexOf(".mig");
                                    tableName = tableName.substring(temp + 1,
                                            tab);
                                }

                                List columnNames = new LinkedList();
                                List colTypes = new LinkedList();
                                List columnsAlias = new LinkedList();

                                for (int columnIndex = 0; columnIndex < tableInfo
                                        .getColumnCount(); columnIndex++) {
                                    // A column's label comes from the table metadata entry for
                                    // that column, with the column name as the fallback; types are
                                    // stored as text.
                                    String alias = mapWrapper.getWorkspace().getTable(tableLayer.getName()).getMetadata().get("\\Entity and Attribute Information\\"+ tableInfo.getColumnName(columnIndex)+ "\\Attribute Label");
                                    columnsAlias.add(alias!=null ? alias : tableInfo.getColumnName(columnIndex));
                                    columnNames.add(tableInfo.getColumnName(columnIndex));
                                    colTypes.add(tableInfo.getColumnType(columnIndex)+ "");
                                }

                                if ((feature = fSet.getNextFeature()) != null) {
                                    int fCount = 0;
                                    List tableFeatures = new LinkedList();

                                    // With no hit command, every feature returned is accepted. The
                                    // loop ends after 10 accepted features or when the set runs
                                    // out, so if 25 candidates come back and 3 pass isHit, 3 are
                                    // kept.
                                    while (feature != null) {
                                        if ((hitCommand == null)
                                                || (hitCommand
                                                        .isHit(
                                                                mapWrapper,
                                                                mLayer,
                                                                feature,
                                                                Double
                                                                        .parseDouble(mouseX),
                                                                Double
                                                                        .parseDouble(mouseY)))) {
                                            tableFeatures.add(feature);
                                            fCount++;
                                        }
                                        feature = fSet
                                                .getNextFeature();

                                        if (fCount == LIMITE_FEATURES_BY_LAYER) {
                                            break;
                                        }
                                    }
                                    // Layers with no accepted feature add nothing to any list; the
                                    // finally block still disposes of the feature set.
                                    if (tableFeatures.size() == 0) {
                                        continue;
                                    }
                                    tables.add(tableLayer.getName());
                                    layersID.add(tableLayer.getLayerID()+"");
                                    tablesColumnsAlias.add(columnsAlias);
                                    tablesColumns.add(columnNames);
                                    setAliasAndID(geoset.layerAt(i));
                                    columnTypes.add(colTypes);
                                    features.add(tableFeatures);
                                    tableCount++;
                                }
                            }
                        } finally {
                            // Runs for every searched layer, whether it had hits or not, and also
                            // when it was skipped early by continue.
                            if (fSet != null) {
                                fSet.dispose();
                            }
                        }
                    }
                }
            }
            } finally {
                // Runs even when the search fails, so the shared map goes back to the saved state
                // before the lock is let go.
                mapWrapper.getMapJ().setNumericCoordSys(coordsys);
                mapWrapper.getMapJ().setBounds(bboxTmp);
                mapWrapper.getMapJ().setDeviceBounds(widthHeightTmp);
            }

        } // end synchronized
        // The search results go into the list fields; this method does not set the properties
        // field it returns.
        return properties;
    }

    public List getTablesAlias() {
        return tablesAlias;
    }
    
    public List getLayersID(){
        return layersID;
    }

    /**
     * The index-based getters take the table index used for getTables and throw when the index is
     * not less than its size.
     */
    public List getTablesColumnsAlias(int tableIndex) {
        return (List) tablesColumnsAlias.get(tableIndex);
    }

    public List getTables() {
        return tables;
    }

    public List getTableColumns(int tableIndex) {
        return (List) tablesColumns.get(tableIndex);
    }

    public List getTableFeatures(int tableIndex) {
        return (List) features.get(tableIndex);
    }

    public List getTableColumnType(int tableIndex) {
        return (List) columnTypes.get(tableIndex);
    }

    // -----------------------------------------------------------------
    // Property setters

    public void setHttpRequest(HttpServletRequest req) {
        this.req = req;
    }

    public void setHeight(String height) {
        // Height is trimmed before it is parsed, but width is not, so any spaces around the width
        // text make it fail with NumberFormatException.
        this.height = Double.parseDouble(height.trim());
    }

    public void setWidth(String width) {
        this.width = Double.parseDouble(width);
    }

    public void setXmin(String xMin) {
        this.xMin = (new Double(xMin)).doubleValue();
    }

    public void setXMax(String xMax) {
        this.xMax = (new Double(xMax)).doubleValue();
    }

    public void setYMin(String yMin) {
        this.yMin = (new Double(yMin)).doubleValue();
    }

    public void setYMax(String yMax) {
        this.yMax = (new Double(yMax)).doubleValue();
    }

    public void setMouseX(String mouseX) {
        // Mouse values must be whole numbers; text such as 12.5 throws NumberFormatException.
        this.mouseX = (new Integer(mouseX)).intValue();
    }

    public void setMouseY(String mouseY) {
        this.mouseY = (new Integer(mouseY)).intValue();
    }

    public void setMapInstanceKey(String mapInstanceKey) {
        this.mapInstanceKey = mapInstanceKey;
    }
    
    private void setAliasAndID(LayerInterface li){
        try {
            // Uses the citation title from the table's metadata as the display alias, and the
            // layer name when there is no title. Any failure is logged and adds nothing.
            Table table = getMapWrapper().getWorkspace().getTable(li.getName());
            String alias = table.getMetadata().get("\\Identification\\Citation\\Citation Information\\Title");
            tablesAlias.add(alias != null ? alias : li.getName());         
        } catch (Exception ex) {
            log.error("", ex);
        }

    }

}
