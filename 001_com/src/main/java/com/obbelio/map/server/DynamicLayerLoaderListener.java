/*
 * Adds database-backed map layers to a workspace once it has finished loading, and can remove them
 * again. finishLoading calls addDynamicLayer. That method scans the wrapper attributes and then
 * the workspace properties for "dynlayer"/"dynxylayer" keys. For each key, initMapInfoTable turns
 * the indexed workspace properties into metadata on a DynamicTable, and loadDynLayer registers
 * that table in the workspace geoset and the MapJ layer list. loadDynLayer then applies labels,
 * repositions the layer and writes hotlink and overlay tool properties back into the workspace.
 * The MapJ layer is named by the geoset layer ID, and moveLayer and removeDynLayer rely on that to
 * keep both layer lists in step.
 */
package com.obbelio.map.server;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.loader.TabLoader;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.DynamicTable;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.map.tools.hotlink.HotLinkMapToolInfo;
import com.obbelio.map.tools.hotlink.HotLinkString;
import com.obbelio.map.util.LabelExpressionUtils;
import com.obbelio.map.util.MapBasicStyleUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.dp.Geometry;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides methods to load dynamic layers.
 */
public class DynamicLayerLoaderListener implements LoaderListener, HotLinkString {

    /**
     * Shared by every static method; finishLoading reports errors here instead of passing them to
     * its caller.
     */
    private static final Log log = LogFactory.getLog(DynamicLayerLoaderListener.class);

    /**
     * Root of all per-layer setting names, including the overlay settings that are built from
     * literal suffixes in updateOverlayMapToolProperties rather than from the constants below.
     */
    private static final String PREFIX = "com.obbelio.map.server.DynamicLayerLoaderListener.layer";

    /**
     * Parameter to specify the JDBC url.
     */
    private static final String JDBC_URL = "jdbcurl";

    /**
     * Parameter to specify the JDBC driver.
     */
    private static final String DRIVER_NAME = "driver";

    /**
     * Parameter to specify dynamic layer User.
     */
    private static final String USER = "user";

    /**
     * Parameter to specify dynamic layer password.
     */
    private static final String PASSWORD = "password";

    /**
     * Parameter to specify id column.
     */
    private static final String ID_COLUMN = "id";

    /**
     * Parameter to specify rendition column.
     */
    private static final String RENDITION_COLUMN = "rendition";

    /**
     * Parameter to specify rendition column type.
     */
    private static final String RENDITION_COLUMN_TYPE = "rendition.type";

    /**
     * Parameter to specify hotlink url column.
     */
    private static final String URL_COLUMN = "hotlink.url";

    /**
     * Parameter to specify hotlink tooltip column.
     */
    private static final String TOOLTIP_VAL_COLUMN = "hotlink.tooltip";

    /**
     * Parameter to specify layer name.
     */
    private static final String LAYER_NAME = "name";

    /**
     * Parameter to specify coordinate system of the layer.
     */
    private static final String COORDSYS = "coordsys";

    /**
     * Parameter to specify customized loader.
     */
    private static final String LOADER = "loader";

    /**
     * Parameter to specify customized query builder.
     */
    private static final String QUERY_BUILDER = "query.builder";

    /*Parameters to specify XY layer*/

    /**
     * Parameter to specify x column.
     */
    private static final String X_COLUMN = "x";

    /**
     * Parameter to specify y column.
     */
    private static final String Y_COLUMN = "y";

    /**
     * Parameter to specify xmin column.
     */
    private static final String XMIN = "xmin";

    /**
     * Parameter to specify ymin column.
     */
    private static final String YMIN = "ymin";

    /**
     * Parameter to specify xmax column.
     */
    private static final String XMAX = "xmax";

    /**
     * Parameter to specify ymax column.
     */
    private static final String YMAX = "ymax";

    /**
     * Parameter to specify spatial column.
     */
    private static final String SPATIAL = "spatial";

    /**
     * Parameter to specify spatial type.
     */
    private static final String SPATIAL_TYPE = "spatial.type";

    /**
     * Parameter to specify wkb column.
     */
    private static final String WKB = "wkb";

    /**
     * Parameter to specify geometry column.
     */
    private static final String GEOMETRY_TYPE = "geometry.type";


    /**
     * Parameter to specify spatial whereclause.
     */
    private static final String SPATIAL_WHERE_CLAUSE = "spatial.whereclause";


    /**
     * Parameter to specify label column.
     */
    private static final String LABEL_COLUMN = "label.column";

    /**
     * Parameter to specify label rendition.
     */
    private static final String LABEL_RENDITION = "label.rendition";

    /**
     * Parameter to specify label offset.
     */
    private static final String LABEL_OFFSET = "label.offset";

    /**
     * Parameter to specify label position .
     */
    private static final String LABEL_POSITION = "label.position";

    /**
     * Parameter to specify whether labels are enabled.
     */
    private static final String LABEL_ENABLED = "label.enabled";


    /* (non-Javadoc)
    * @see com.obbelio.map.loader.LoaderListener#beginLoading(com.obbelio.map.server.MapWrapper)
    */
    @Override
    public void beginLoading(MapWrapper mapWrapper) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishLoading(MapWrapper mapWrapper) {
        // An exception from any layer ends the scan at that layer. Layers added before it stay in
        // place, and the error is only logged, with an empty message.
        try {
            addDynamicLayer(mapWrapper);
        } catch (Exception e) {
            log.error("", e);
        }

    }

    /* (non-Javadoc)
    * @see com.obbelio.map.loader.LoaderListener#tableLoaded(com.obbelio.map.server.MapWrapper, com.obbelio.map.om.TableLayer)
    */
    @Override
    public void tableLoaded(MapWrapper mapWrapper, TableLayer table) {

    }

    /**
     * Nothing happens per table or theme; dynamic layers are added only after the whole workspace
     * has loaded, in finishLoading.
     */
    @Override
    public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme) {

    }

    /**
     * Adds the dynamic layers declared by keys starting with "dynlayer" or "dynxylayer",
     * first in the wrapper attributes, then in the workspace properties.
     * The value of each key is the layer query; the key suffix is the layer index.
     *
     * @param mapWrapper
     * @throws Exception
     */
    public static void addDynamicLayer(MapWrapper mapWrapper) throws Exception {

        // Wrapper attributes are scanned first. The workspace property pass below then runs over
        // its own key set, with the same parsing.
        Enumeration e = mapWrapper.getAttributeKeys();
        String layerQuery = "";
        String index = "";
        Table table = null;
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();

            if (key.startsWith("dynlayer") || key.startsWith("dynxylayer")) {

                // The index is whatever follows the first "r". For "dynlayer3", "r" is at position
                // 7, so the index is "3". For "dynxylayer12", "r" is at position 9, so the index
                // is "12".
                int r = key.indexOf("r");
                index = key.substring(r + 1);

                // The attribute value is cast directly, so a matching key must hold a String.
                layerQuery = (String) mapWrapper.getAttribute(key);
                // Erase the trailing ";"
                if (layerQuery.endsWith(";")) {
                    // Only one trailing semicolon is removed: "select * from t;;" becomes "select
                    // * from t;".
                    layerQuery = layerQuery.substring(0, (layerQuery.length() - 1));
                }

                // The string index builds property names here, while loadDynLayer builds them from
                // the parsed int. The two agree only when the index is plain digits without
                // leading zeros: "03" would read "...layer.03..." here but "...layer.3..." later.
                // A non-numeric suffix throws NumberFormatException, which stops the scan.
                table = initMapInfoTable(mapWrapper.getWorkspace(), layerQuery, index);
                int dynIndex = Integer.parseInt(index);
                loadDynLayer(table, mapWrapper, dynIndex);

                log.info("addDynamicLayer(" + index + ")");
            }
        }

        // Second pass: dynamic layers declared directly in the workspace properties file.
        e = mapWrapper.getWorkspace().getProperties().propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();

            if (key.startsWith("dynlayer") || key.startsWith("dynxylayer")) {

                int r = key.indexOf("r");
                index = key.substring(r + 1);

                layerQuery = mapWrapper.getWorkspace().getProperties().getProperty(key);
                if (layerQuery.endsWith(";")) {
                    layerQuery = layerQuery.substring(0, (layerQuery.length() - 1));
                }

                // The trimmed query is copied into the wrapper attributes, so a workspace-declared
                // layer also shows up among the attribute keys.
                mapWrapper.setAttribute(key, layerQuery);

                table = initMapInfoTable(mapWrapper.getWorkspace(), layerQuery, index);
                int dynIndex = Integer.parseInt(index);

                loadDynLayer(table, mapWrapper, dynIndex);

                log.info("addDynamicLayer(" + index + ")");
            }
        }
    }

    /**
     * Initalize a dynamic MapInfo table.
     *
     * @param workspace
     * @param dynLayerQuery the query of the layer.
     * @param dynLayerIndex
     * @return object representing a dynamic MapInfo table.
     * @throws Exception
     */
    public static Table initMapInfoTable(Workspace workspace, String dynLayerQuery, String dynLayerIndex) throws Exception {
        // The DynamicTable only carries settings. Each value is stored as a metadata entry that
        // the loader chosen later reads.
        Table jdbcTable = new DynamicTable();

        // Every setting is read as PREFIX + "." + index + "." + name, for example
        // "com.obbelio.map.server.DynamicLayerLoaderListener.layer.3.jdbcurl".
        String driver = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + DRIVER_NAME);
        if (driver != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\Driver", driver);
        }

        String url = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + JDBC_URL);
        jdbcTable.getMetadata().add("\\KOREM\\JDBC\\URL", url);

        String user = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + USER);
        if (user != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\User", user);
        }

        String password = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + PASSWORD);
        if (password != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\Password", password);
        }

        // The x and y columns are also what marks a layer as XY: when both are set, they choose
        // the default loader and query builder further down.
        String x_column = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + X_COLUMN);
        if (x_column != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\XY\\XColumn", x_column);
        }

        String y_column = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + Y_COLUMN);
        if (y_column != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\XY\\YColumn", y_column);
        }

        // Four optional bounding-box column names, each stored only when its property is set.
        String xmin_column = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + XMIN);
        if (xmin_column != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\DBGML\\XMinColumn", xmin_column);
        }
        String ymin_column = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + YMIN);
        if (ymin_column != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\DBGML\\YMinColumn", ymin_column);
        }
        String xmax_column = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + XMAX);
        if (xmax_column != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\DBGML\\XMaxColumn", xmax_column);
        }
        String ymax_column = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + YMAX);
        if (ymax_column != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\DBGML\\YMaxColumn", ymax_column);
        }

        // Optional spatial column, its type, a WKB column and a geometry-type column. Each is
        // forwarded unchanged when present.
        String spatial = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + SPATIAL);
        if (spatial != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\SpatialColumn", spatial);
        }
        String spatialType = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + SPATIAL_TYPE);
        if (spatialType != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\SpatialType", spatialType);
        }
        String wkb = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + WKB);
        if (wkb != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\WKBColumn", wkb);
        }

        String geometryType = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + GEOMETRY_TYPE);
        if (geometryType != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\GeometryTypeColumn", geometryType);
        }


        // Optional extra where clause, stored under the rectangle-search metadata key.
        String spatialWhereClause = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + SPATIAL_WHERE_CLAUSE);
        if (spatialWhereClause != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\SearchWithinRectangle\\whereClause", spatialWhereClause);
        }


        // The query is stored exactly as received; addDynamicLayer has already removed one
        // trailing semicolon.
        jdbcTable.getMetadata().add("\\KOREM\\JDBC\\Query", dynLayerQuery);


        String loader = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + LOADER);
        // An explicit loader always wins. Without one, a layer with both x and y columns gets the
        // XY JDBC loader; otherwise the stored loader value is whatever getProperty returned.
        if (loader == null && (x_column != null && y_column != null)) {
            loader = "com.obbelio.map.loader.XYJDBCTabLoader";
        }

        jdbcTable.getMetadata().add("\\KOREM\\JDBC\\Loader", loader);


        String queryBuilder = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + QUERY_BUILDER);
        if (queryBuilder == null && (x_column != null && y_column != null)) {
            queryBuilder = "com.obbelio.map.loader.XYQueryBuilder";
        }
        // Unlike the loader, the query builder entry is written only when a value exists, either
        // explicit or the XY default.
        if (queryBuilder != null)
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\QueryBuilder", queryBuilder);

        // Without an id setting, the id column defaults to "ID".
        String idColumns = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + ID_COLUMN, "ID");
        jdbcTable.getMetadata().add("\\KOREM\\JDBC\\IdColumns", idColumns);

        String coordSys = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + COORDSYS);
        jdbcTable.getMetadata().add("\\KOREM\\JDBC\\CoordSys", coordSys);

        String rend_column = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + RENDITION_COLUMN);
        if (rend_column != null) {
            jdbcTable.getMetadata().add("\\KOREM\\JDBC\\RenditionColumn", rend_column);
        }

        // No type setting gives "none". "mapxtreme" in any case gives "mapxtreme". Any other
        // value, for example "mapbasic" or "xyz", gives "mapbasic".
        String rendType = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + RENDITION_COLUMN_TYPE);
        String renditionType = "none";
        if (rendType != null) {
            renditionType = "mapbasic";
            if (rendType.toUpperCase().equals("MAPXTREME")) {
                renditionType = "mapxtreme";
            }
        }
        jdbcTable.getMetadata().add("\\KOREM\\JDBC\\RenditionType", renditionType);


        return jdbcTable;
    }

    /**
     * Load dynamic layer.
     *
     * @param table
     * @param mapWrapper
     * @param dynLayerIndex
     * @throws Exception
     */
    public static void loadDynLayer(Table table, MapWrapper mapWrapper, int dynLayerIndex) throws Exception {
        Workspace workspace = mapWrapper.getWorkspace();
        // The layer title comes from the indexed name property. The same name later keys the
        // workspace table and is what removeDynLayer searches for.
        TableLayer tableLayer = new TableLayerImpl(workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + LAYER_NAME));
        tableLayer.setVisible(true);
        tableLayer.setSelectable(true);

        // The table is registered under the layer name before the loader runs. The layer is put
        // first in the geoset, which moveLayer assumes when it moves index 0.
        workspace.addTable(tableLayer.getName(), table);
        workspace.getGeoset().insertLayerAt(tableLayer, 0);

        MapJ mapJ = mapWrapper.getMapJ();

        // The factory picks the loader from the table, so the metadata written by initMapInfoTable
        // decides how rows are read. The MapJ layer is named with the geoset layer ID, and
        // moveToDefaultPosition and removeDynLayer look layers up by that ID.
        TabLoader loader = TabLoaderFactory.createTabLoader(table);
        FeatureLayer layer = loader.load(mapJ, tableLayer.getLayerID() + "");
        // MapJ selectability mirrors the geoset layer, which was made selectable above.
        layer.setSelectable(tableLayer.isSelectable());

        // Labels are configured only when a label column is given; otherwise the layer keeps the
        // loader's label settings.
        String labelColumn = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + LABEL_COLUMN);
        if (labelColumn != null) {
            updateLayerLabelProperties(tableLayer, layer, labelColumn, workspace, dynLayerIndex);

        }
        // The XY column is read back from the table metadata rather than the properties, so only
        // what initMapInfoTable stored counts.
        String x_column = table.getMetadata().get("\\KOREM\\JDBC\\XY\\XColumn");
        // Place the dyn layer at the defined position.
        try {
            log.debug(" about to move the layer " + tableLayer.getName() + " ->" + x_column);
            // Only non-XY layers are moved.
            if (x_column == null) {
                // A failure while repositioning is logged as a warning, and the hotlink and
                // overlay setup below still runs.
                moveToDefaultPosition(mapWrapper, layer);
            }
        } catch (Exception e) {
            log.warn("Cannot move layer", e);
        }
        // Tool properties are keyed by the geoset layer ID, not by the dynamic index, because the
        // tools work on loaded layers.
        updateHotLinkToolTipsMapToolProperties(mapWrapper.getWorkspace(), tableLayer.getLayerID(), dynLayerIndex);
        updateOverlayMapToolProperties(mapWrapper.getWorkspace(), tableLayer.getLayerID(), dynLayerIndex);

    }

    /* Usable to set hotlink and tooltip value
    * @param workspace
    * @param layerID
    * @param paramNumber
    * @throws Exception
    */
    public static void updateHotLinkToolTipsMapToolProperties(Workspace workspace, int layerID, int paramNumber) throws Exception {

        String tooltipfield = workspace.getProperty(PREFIX + "." + paramNumber + "." + TOOLTIP_VAL_COLUMN);
        String hotlinkfield = workspace.getProperty(PREFIX + "." + paramNumber + "." + URL_COLUMN);
        // With neither a tooltip nor a hotlink column, the hotlink tool is left exactly as
        // configured.
        if (tooltipfield == null && hotlinkfield == null) {
            return;
        }

        String toolName = HotLinkMapToolInfo.class.getName();
        String key = "tool." + toolName + ".use";
        // Turns on the hotlink map tool, named by its class, for the whole workspace.
        workspace.setProperty(key, "true");

        if (hotlinkfield != null) {
            // Each configured field gets its column name plus an "enabled" flag under the layer
            // ID, for example "com.obbelio.map.tools.hotlink.7.hotlink".
            workspace.setProperty("com.obbelio.map.tools.hotlink." + layerID + ".hotlink", hotlinkfield);
            workspace.setProperty("com.obbelio.map.tools.hotlink." + layerID + ".hotlink.enabled", "enabled");
        }
        if (tooltipfield != null) {
            workspace.setProperty("com.obbelio.map.tools.hotlink." + layerID + ".tooltip", tooltipfield);
            workspace.setProperty("com.obbelio.map.tools.hotlink." + layerID + ".tooltip.enabled", "enabled");
        }
    }

    /**
     * Configures the overlay map tool.
     * @param workspace
     * @param layerID
     * @param paramNumber
     * @throws Exception
     */
    public static void updateOverlayMapToolProperties(Workspace workspace, int layerID, int paramNumber) throws Exception {

        // The Boolean constructor is true only for "true", ignoring case; an absent setting
        // defaults to "false", so the overlay stays off.
        boolean overlay = new Boolean(workspace.getProperty(PREFIX + "." + paramNumber + ".overlay", "false")).booleanValue();
        if (!overlay) {
            return;
        }


        //overlay global properties.
        if (workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.maximum") != null) {
            workspace.setProperty("com.obbelio.map.tools.OverlayMapTool.maximum", workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.maximum"));
        }
        if (workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.preload") != null) {
            workspace.setProperty("com.obbelio.map.tools.OverlayMapTool.preload", workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.preload"));
        }
        if (workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.target" ) != null) {
            workspace.setProperty("com.obbelio.map.tools.OverlayMapTool.target", workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.target"));
        }
       if (workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.window.params") != null) {
            workspace.setProperty("com.obbelio.map.tools.OverlayMapTool.window.params", workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.window.params"));
        }     


        //specific layer properties.
        workspace.setProperty("com.obbelio.map.tools.OverlayMapTool." + layerID, "true");
        // Per-layer settings go under the layer ID. The layer is flagged "true" for the overlay
        // tool whether or not the optional tooltip, url and url.isField values are present.
        if (workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.tooltip") != null) {
            workspace.setProperty("com.obbelio.map.tools.OverlayMapTool." + layerID + ".tooltip", workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.tooltip"));
        }
        if (workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.url") != null) {
            workspace.setProperty("com.obbelio.map.tools.OverlayMapTool." + layerID + ".url", workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.url"));
        }
        if (workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.url.isField") != null) {
            workspace.setProperty("com.obbelio.map.tools.OverlayMapTool." + layerID + ".url.isField", workspace.getProperty(PREFIX + "." + paramNumber + ".overlay.url.isField"));
        }
		// Set whenever any dynamic layer has its overlay enabled.
		workspace.setProperty("overlay.isActive","true");

    }

    /**
     * Moves the layer next to the first other layer that has the same geometry type.
     * @param mapWrapper
     * @param dynLayer
     * @throws Exception
     */
    public static void moveToDefaultPosition(MapWrapper mapWrapper, FeatureLayer dynLayer) throws Exception {
        // The MapJ layer name is the geoset layer ID, so this finds the geoset entry for the new
        // layer.
        LayerInterface lidyn = mapWrapper.getWorkspace().getGeoset().
                findLayerByID(dynLayer.getName());

        log.debug("moveToDefaultPosition(MapWrapper mapWrapper, Layer dynLayer) " + lidyn.getName());

        int insertPosition = 0;
        String mapJLayerName = "";
        MapJ mapJ = mapWrapper.getMapJ();
        int dynLayerGeometry = MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(lidyn.getName()), dynLayer);
        log.debug("geometryType=" + dynLayerGeometry);

        // A geometry type of 0 leaves the layer where it is, first in the list.
        if (dynLayerGeometry == 0) {
            return;
        }

        Layers mapJLayers = mapJ.getLayers();

		// The search starts at 1 because position 0 holds the new dynamic layer; the first layer
		// with the same geometry type sets the target.
		int count = mapJLayers.size();
        for (int i = 1; i < count; i++) {
            FeatureLayer layer = (FeatureLayer) mapJLayers.get(i);
            LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layer.getName());
            int geom = MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(li.getName()), layer);
            log.debug(li.getName() + " " + geom);

            if (geom == dynLayerGeometry) {
                insertPosition = i;
                mapJLayerName = layer.getName();
                break;
            }
        }
        // A match at position 1 means the layer already sits next to it, and no match leaves
        // insertPosition at 0; both cases skip the move. Example: with MapJ layers [dyn, A, B, C]
        // and C the first match, insertPosition is 3.
        if (insertPosition > 1) {
            moveLayer(mapWrapper, insertPosition, mapJLayerName);
        }
    }

    /**
     * Moves the layer to the specified position.
     * @param mapWrapper
     * @param insertPosition
     * @param layerID
     * @throws Exception
     */
    public static void moveLayer(MapWrapper mapWrapper, int insertPosition, String layerID) throws Exception {
        MapJ mapJ = mapWrapper.getMapJ();
        // Moves the MapJ layer at index 0 to insertPosition - 1. With insertPosition 3, the
        // dynamic layer goes to index 2, just ahead of the matched layer.
        mapJ.getLayers().move(0, insertPosition - 1);
        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        LayerInterface layerI = geoset.findLayerByID(layerID);
        int layerIndex = geoset.getIndex(layerI);
        // The geoset is reordered the same way, using the matched layer's own geoset index,
        // because the geoset and MapJ indexes can differ.
        geoset.move(0, layerIndex - 1);
    }


    /**
     * Remove Dynamic Layer.
     *
     * @param mapWrapper
     * @param dynLayerIndex
     */
    public static void removeDynLayer(MapWrapper mapWrapper, int dynLayerIndex) {

        try {
            // The layer is found through the same name property that loadDynLayer used to create
            // it.
            String layerName = mapWrapper.getWorkspace().getProperty(PREFIX + "." + dynLayerIndex + "." + LAYER_NAME);
            Geoset geo = mapWrapper.getWorkspace().getGeoset();
            // The name is trimmed before the search. A missing name property or an unknown layer
            // throws here, and the catch below logs it, so nothing is removed.
            LayerInterface layerI = geo.findLayerByName(layerName.trim());
            int layerID = layerI.getLayerID();
            // The MapJ layer is removed by its name, which is the geoset layer ID as a string. The
            // geoset entry is removed after it.
            mapWrapper.getMapJ().getLayers().remove(layerID + "");
            geo.remove(layerI);
            log.info("removeDynLayer(" + dynLayerIndex + ")");
        } catch (Exception e) {
            log.error("The dynlayer [" + dynLayerIndex + "] can't be removed.", e);
        }
    }

    /**
     * Builds MapJ label properties and a matching workspace Label from the indexed label settings.
     * Defaults are applied where a setting is absent, and the result is set on both the
     * FeatureLayer and the TableLayer. A non-numeric offset throws NumberFormatException up to the
     * caller.
     */
    private static void updateLayerLabelProperties(TableLayer tableLayer, FeatureLayer layer, String labelColumn, Workspace workspace, int dynLayerIndex) throws Exception {
        // Initalize label.
        String rendition = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + LABEL_RENDITION);
        if (rendition == null) {
            // Default label style when no rendition is configured; it uses the MapBasic font
            // syntax that parseFont reads.
            rendition = "Font (\"Arial\",0,9,0)";
        }

        Font font = MapBasicStyleUtils.parseFont(rendition);
        Label label = new Label();
        label.setFont(font);

        BaseLabelProperties labelProps = new BaseLabelProperties();
        // The MapJ rendition is built from the parsed font and the workspace screen resolution, so
        // the on-screen text size depends on that resolution.
        labelProps.setRendition(RenditionUtil.createRendition(label.getFont(), workspace.getScreenResolution()));

        String offset = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + LABEL_OFFSET);
        String position = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + LABEL_POSITION);
        // Without an explicit position, the geometry type decides: regions are labelled at the
        // center, lines above, and anything else to the right.
        if (position == null) {
            int geom = MapJUtil.getGeometryType(layer);
            if (geom == Geometry.TYPE_REGION) {
                position = "CENTER";
            } else if (geom == Geometry.TYPE_LINE) {
                position = "ABOVE";
            } else {
                position = "RIGHT";
            }
        }
        // Parsing the position sets the label's horizontal and vertical alignment, which the next
        // two lines copy into the MapJ properties.
        WORParser.parseLabelPosition(label, position);

        labelProps.setHorizontalAlignment(MapJUtil.getMapJAlignmentInstance(label.getHorizontalAlignment()));
        labelProps.setVerticalAlignment(MapJUtil.getMapJAlignmentInstance(label.getVerticalAlignment()));

        labelProps.setMultiLineTextMode(LabelProperties.MULTILINE_TEXT_ON);
        labelProps.setGeometryCalculationMode(LabelProperties.GEOMETRY_DEFAULT);
        // Offsets default to 2 when none is set.
        if (offset != null) {
            label.setOffset(Integer.parseInt(offset));
        }
        else {
            label.setOffset(2);
        }
        int offsetX = 0;
        int offsetY = 0;
        // The offset sign follows the alignment. With offset 5, left alignment gives x = 5 and
        // right gives x = -5; bottom alignment gives y = -5 and top gives y = 5. Centered
        // alignment on an axis gives 0.
        if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_LEFT)) {
            offsetX = label.getOffset();
        }
        else if (label.getHorizontalAlignment().equals(LabelProperties.HORIZ_ALIGN_RIGHT)) {
            offsetX = -label.getOffset();
        }
        else {
            offsetX = 0;
        }
        if (label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_BOTTOM)) {
            offsetY = -label.getOffset();
        }
        else if (label.getVerticalAlignment().equals(LabelProperties.VERT_ALIGN_TOP)) {
            offsetY = label.getOffset();
        }
        else {
            offsetY = 0;
        }
        labelProps.setOffset(new DoublePoint(offsetX, offsetY));

        // Duplicate labels are allowed but overlapping ones are not; the workspace Label and the
        // MapJ properties get the same values.
        label.setDuplicates(true);
        labelProps.setDuplicationAllowed(true);
        label.setOverlap(false);
        labelProps.setOverlapAllowed(false);

        String le = workspace.getProperty(PREFIX + "." + dynLayerIndex + "." + LABEL_ENABLED);
        boolean enabled = true;
        // An absent setting keeps labels on. Any value other than "true" (ignoring case), such as
        // "yes", turns them off.
        if (le != null) {
            enabled = Boolean.valueOf(le).booleanValue();
        }
        label.setAuto(enabled);

        layer.setAutoLabel(enabled);

        label.setVisibility(true);
        // The label column is stored as the label expression in the workspace model.
        label.setWith(labelColumn);

        // The MapJ label expression is set only when it can be converted; otherwise the MapJ
        // properties are applied with no expression set here.
        if (LabelExpressionUtils.isExpressionSupportedByMapXTreme(labelColumn)) {
            labelProps.setLabelExpression(LabelExpressionUtils.convertToMapXTremeLabelExpression(labelColumn));
        }

        layer.setLabelProperties(labelProps);

        // The workspace TableLayer gets the same font and label, so the workspace model matches
        // what MapJ draws.
        tableLayer.setFont(font);
        tableLayer.setLabel(label);

    }

}
