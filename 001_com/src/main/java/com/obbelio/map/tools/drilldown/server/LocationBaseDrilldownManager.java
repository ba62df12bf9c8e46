/*
 * Runs a map drill-down in which clicking an area zooms into it and makes the next configured
 * layer the active level. beginLoading reads the localized selection theme name and parses the
 * componentMaps workspace properties into DrilldownLayer records, keyed both by level and by table
 * file name. finishLoading then links each level to its MapJ FeatureLayer by matching persistent
 * table file names, so it must run after beginLoading. drilldownAt and rollup share the shape
 * stack, currentLevel and nextBounds under the object lock, and each keeps the stack size in step
 * with currentLevel. The caller reads getNextBounds afterwards to know where to zoom.
 */
package com.obbelio.map.tools.drilldown.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocationBaseDrilldownManager implements DrilldownManager {

    private static final Log log = LogFactory.getLog(LocationBaseDrilldownManager.class);

    /**
     * One configured hierarchy level, built by getDrilldownTablesName from the
     * componentMaps.<level>.* workspace properties.
     */
    public class DrilldownLayer {
        /**
         * Level number taken from the property key; it is also the string key into drilldownLayers
         * and mapJLayers.
         */
        protected int level;

        /**
         * Table file name without directory; it is the key of drilldownLayersByName and is
         * compared with PersistentTable.getFile().getName().
         */
        protected String file;

        protected String levelID;

        protected int featureIDCol;

        /**
         * Column index used for labels; getTableLabelColumn returns it, while setLabelRendition
         * reads the same property again from the workspace.
         */
        protected int featureCaptionCol;

    }

    @Override
    public void beginLoading(MapWrapper mapWrapper) {
        // Any failure is logged and swallowed, so SELECTION_NAME can keep its default and the
        // level maps can be left partly filled.
        try {
            mapWrapper.getOperators().add(this);
            // The session's preferred locale picks the bundle language; without one the
            // application default locale is used.
            Locale locale = (java.util.Locale) mapWrapper.getAttribute("preferredLocale");
            if (locale == null) {
                locale = com.obbelio.util.Tools.getDefaultLocale();
            }
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.drilldown.LocalStrings", locale);
            // Must be set before any drilldown, because the selection theme is named with this
            // value and removeSelection matches geoset entries against it.
            SELECTION_NAME = rb.getString("drilldown.selection.name");
            this.table = this.table;
            // Fills drilldownLayers and drilldownLayersByName and resets currentLevel to 1, which
            // finishLoading relies on.
            this.registerDrilldownLayers(mapWrapper.getWorkspace());
        } catch (Exception e) {
            log.error(e);
        }
    }

    protected Table table = null;

    /**
     * A map of DrilldownLayer
     * keys are the level as string
     */

    protected Map drilldownLayers = new TreeMap();

    @Override
    public void finishLoading(MapWrapper mapWrapper) {
        // Links each configured level to its live MapJ layer; without this pass, drilldownAt,
        // rollup and the top-layer bounds find no layers.
        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        for (int i = 0; i < geoset.size(); i++) {
            if (geoset.layerAt(i) instanceof TableLayer) {
                TableLayer tableLayer = (TableLayer) geoset.layerAt(i);
                MapJ mapJ = mapWrapper.getMapJ();
                // MapJ layers are looked up by the workspace layer ID written as a string.
                FeatureLayer layer = (FeatureLayer) (Object) mapJ.getLayers().get(tableLayer.getLayerID() + "");
                Table table = mapWrapper.getWorkspace().getTable(tableLayer.getName());
                if (table instanceof PersistentTable) {
                    // Matching uses the file name only, so two tables with the same file name in
                    // different folders resolve to the same level.
                    DrilldownLayer drilldownLayer = (DrilldownLayer) drilldownLayersByName.get(((PersistentTable) table).getFile().getName());
                    if (drilldownLayer != null) {
                        mapJLayers.put(drilldownLayer.level + "", layer);
                    }
                }
            }
        }
    }

    /**
     * NOP
     */
    @Override
    public void tableLoaded(MapWrapper mapWrapper, TableLayer table) {
    }

    /**
     * NOP
     */
    @Override
    public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme) {
    }

    /**
     * Copies the levels in TreeMap key order; the keys are strings, so levels 1, 2 and 10 come out
     * as 1, 10, 2.
     */
    public DrilldownLayer[] getDrilldownLayers() {
        int n = drilldownLayers.size();
        DrilldownLayer ddl[] = new DrilldownLayer[n];
        Collection collection = drilldownLayers.values();
        Iterator iterator = collection.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            ddl[i] = (DrilldownLayer) iterator.next();
            i++;
        }
        return ddl;
    }

    /**
     * FeatureLayer of each drilldown level, keyed by the level as string
     */
    protected Map mapJLayers = new TreeMap();

    /**
     * shapes of the areas drilled into, the bounds of the top layer first
     */

    protected Stack stack = new Stack();

    /**
     * 1-based active level; drilldownAt searches the layer at this level, then advances to the
     * next one, and rollup steps back.
     */
    protected int currentLevel;

    /**
     * Count of configured levels, set by registerDrilldownLayers; reaching it means no deeper
     * layer exists.
     */
    protected int nbOfLevels = 1;

    /**
     * Rectangle to zoom to after the last drilldownAt or rollup, taken from the bounds of the
     * relevant shape.
     */
    protected DoubleRect nextBounds = null;

    @Override
    public synchronized int drilldownAt(MapWrapper mapWrapper, int x, int y) throws Exception {

        // 0=ok (also returned on error)
        // 1=nothing found at this point
        // 2=you are already on deepest level

        if (stack.size() == 0) {
            // Seeded lazily with the bounds of the whole level 1 layer, so the stack bottom always
            // has a shape for findLevelWhoContainsPointClicked to test; this needs finishLoading
            // to have filled mapJLayers.
            stack.push(getBoundingBoxForEntireTopLayer(mapWrapper));
        }

        // convert in the reference of the geometry (long/lat)
        MapJ mapJ = mapWrapper.getMapJ();

        // Pixel coordinates become map numeric coordinates so they can be tested against the
        // stacked shapes and used in the layer search.
        DoublePoint point = mapJ.transformScreenToNumeric(new DoublePoint(x, y));

        // some undo
        //
        int tempLevel = currentLevel;

        // Copy of the stack, bottom first, so the stack can be rebuilt exactly if the click hits
        // no feature.
        Stack tempStack = new Stack();

        for (int i = 0; i < stack.size(); i++) {
            tempStack.push(stack.elementAt(i));
        }

        // try to adjust currentLevel in regard to area clicked but with stack and level decreasing

        this.findLevelWhoContainsPointClicked(mapWrapper, point);

        // Example: with 3 levels, a click inside the shape drilled at level 2 leaves currentLevel
        // at 3 and returns 2.
        if (currentLevel == nbOfLevels) {
            // nothing at the last level of drilldown
            return 2;
        }

        // get the item clicked
        //
        FeatureLayer layerAtCurrentLevel = (FeatureLayer) mapJLayers.get("" + currentLevel);

        // No attribute columns are requested; only the feature and its geometry are used.
        Vector noCols = new Vector();

        QueryParams queryParams = new QueryParams(true,
                false, true, false, false, SearchType.entire);

        FeatureSet featureSet = layerAtCurrentLevel.searchAtPoint(noCols, point, queryParams);

        try {

            Feature feature = featureSet.getNextFeature();

            if (feature == null) {
                // nothing at this area for this level of drilldown
                // restore the level and the stack
                //
                stack.removeAllElements();
                // Restores the stack and level the click had before unwinding, so a miss changes
                // nothing.
                for (int i = 0; i < tempStack.size(); i++) {
                    stack.push(tempStack.elementAt(i));
                }
                currentLevel = tempLevel;

                return 1;

            } else { // ok it work just remove any selected feature

                // remove any selection
                for (int j = tempLevel; j >= currentLevel; j--) {
                    // Clears the selections from the level before the click down to the new level;
                    // example: from level 3 after unwinding to 1, levels 3, 2 and 1 are cleared.
                    FeatureLayer mapJLayer = (FeatureLayer) mapJLayers.get("" + j);
                    removeSelection(mapWrapper, mapJLayer);
                }
            }

            VectorGeometry geom = (VectorGeometry) feature.getGeometry();

            // add a selection defined by its caracteristic and shape
            // and the selection layer and the selection must not be visible
            SelectionTheme theme = (SelectionTheme) layerAtCurrentLevel.getThemeList().getTheme(SELECTION_NAME);

            // On the first hit for this layer, a workspace selection theme is added under it and a
            // MapJ SelectionTheme named with the new layer ID is inserted at the front of the
            // theme list; removeSelection later finds it through that ID.
            if (theme == null) {
                com.obbelio.map.om.SelectionTheme selectionTheme = new com.obbelio.map.om.SelectionTheme();
                selectionTheme.setName(SELECTION_NAME);
                selectionTheme.setThemeName(SELECTION_NAME);
                mapWrapper.getWorkspace().getGeoset().addNewThemeToTable(layerAtCurrentLevel.getName(), selectionTheme);
                int layerID = selectionTheme.getLayerID();
                theme = new SelectionTheme("" + layerID);
                // Fill opacity 0, so the selected area gets no visible highlight.
                Rendition rendition = TRANSPARENT_RENDITION;
                theme.setRendition(rendition);
                layerAtCurrentLevel.getThemeList().insert(theme, 0);
            }

            Selection selection = new Selection();
            selection.add(feature);

            // The selection holds only the clicked feature, replacing any earlier one.
            theme.setSelection(selection);

            // zoom
            Polygon poly = new Polygon(geom);
            // The feature outline in display coordinates gives nextBounds, and pushing it lets
            // later clicks be tested against the area drilled into.
            GeneralPath path = poly.getGeneralPath(mapJ.getDisplayCoordSys());
            Rectangle2D rect = path.getBounds2D();
            nextBounds = new DoubleRect();
            nextBounds.xmin = rect.getMinX();
            nextBounds.xmax = rect.getMaxX();
            nextBounds.ymin = rect.getMinY();
            nextBounds.ymax = rect.getMaxY();

            stack.push(path);

            // Incremented after the push, so the stack size stays equal to currentLevel.
            currentLevel++;

            this.inactiveLabels();

            // Labels are shown only on the layer just clicked; currentLevel - 1 is that layer's
            // own level number.
            setLabelRendition(layerAtCurrentLevel, mapWrapper.getWorkspace(), currentLevel - 1);
        } catch (Exception ex) {
            log.error(ex);
            return 0;
        } finally {
            featureSet.dispose(); // essential
        }
        return 0;
    }

    public synchronized int getCurrentLevel() {
        return this.currentLevel;
    }

    public synchronized int getNbOfLevels() {
        return this.nbOfLevels;
    }

    @Override
    public synchronized DoubleRect getNextBounds() {
        return this.nextBounds;
    }

    /**
     * Unions the MBRs of every feature in the level 1 layer; example: (0,0)-(2,2) and (1,-1)-(5,3)
     * give (0,-1)-(5,3). An empty layer raises an exception.
     */
    private Shape getBoundingBoxForEntireTopLayer(MapWrapper mapWrapper) throws Exception {

        FeatureLayer layer = (FeatureLayer) mapJLayers.get("1");

        TableInfo tableInfo = layer.getTableInfo();

        Vector columnNames = new Vector();
        for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            columnNames.add(tableInfo.getColumnName(i));
        }

        FeatureSet featureSet = layer.searchAll(columnNames, new QueryParams(true, false, false, false, false, SearchType.mbr));
        try {

        Feature f = null;

        DoubleRect dr = null;

        if ((f = featureSet.getNextFeature()) == null) {
            throw new RuntimeException("the layer must have at least one feature");
        }

        // The zeros are overwritten by the first feature's bounds, so the result is not anchored
        // at the origin.
        double yMax = 0;
        double yMin = 0;
        double xMax = 0;
        double xMin = 0;

        xMin = f.getGeometry().getBounds().xmin;
        xMax = f.getGeometry().getBounds().xmax;
        yMin = f.getGeometry().getBounds().ymin;
        yMax = f.getGeometry().getBounds().ymax;
        while ((f = featureSet.getNextFeature()) != null) {
            dr = f.getGeometry().getBounds();
            if (dr.xmin < xMin) {
                xMin = dr.xmin;
            }
            if (dr.xmax > xMax) {
                xMax = dr.xmax;
            }
            if (dr.ymin < yMin) {
                yMin = dr.ymin;
            }
            if (dr.ymax > yMax) {
                yMax = dr.ymax;
            }
        }
        Rectangle2D rect = new Rectangle2D.Double();
        rect.setFrameFromDiagonal(xMin, yMin, xMax, yMax);
        return rect;
        } finally {
            featureSet.dispose();
        }
    }

    @Override
    public synchronized int rollup(MapWrapper mapWrapper) throws Exception {
        int iCurrentLevel = currentLevel;
        FeatureLayer mapJLayer = null;

        // already at top

        if (iCurrentLevel == 1) {
            return 3;
        }

        int iNewCurentLevel = iCurrentLevel - 1;

        setCurrentLevel(iNewCurentLevel);

        // get layer at current level
        // and remove selection
        //
        mapJLayer = (FeatureLayer) mapJLayers.get("" + currentLevel);
        removeSelection(mapWrapper, mapJLayer);

        // inactive any labels

        this.inactiveLabels();

        // activate right layer for label

        if (currentLevel > 1) {
            mapJLayer = (FeatureLayer) mapJLayers.get("" + (currentLevel - 1));

            setLabelRendition(mapJLayer, mapWrapper.getWorkspace(), currentLevel - 1);
        }

        // zoom part

        // last Shape in stack is always the owner of this new Shape
        stack.pop();

        // After the pop, the top shape is the area that owns the new level, or the whole-layer
        // bounds when back at level 1.
        Shape shape = (Shape) stack.peek();

        Rectangle2D rect = shape.getBounds2D();
        DoubleRect newBounds = new DoubleRect();
        newBounds.xmin = rect.getMinX();
        newBounds.xmax = rect.getMaxX();
        newBounds.ymin = rect.getMinY();
        newBounds.ymax = rect.getMaxY();

        this.setNextBounds(newBounds);

        return 0; // ok
    }

    /**
     * Turns off automatic labels on every drilldown layer before one is re-enabled.
     */
    private void inactiveLabels() {
        Collection c = mapJLayers.values();
        Iterator itr = c.iterator();
        while (itr.hasNext()) {
            FeatureLayer layer = (FeatureLayer) itr.next();
            layer.setAutoLabel(false);
        }
    }

    private void setLabelRendition(FeatureLayer layer, Workspace workspace, int level) throws Exception {
        com.obbelio.map.om.WorkspaceProperties properties = workspace.getProperties();
        // The caption column comes from the workspace property for this level; if the property is
        // missing or not a number, parseInt throws.
        int colLabel = Integer.parseInt(properties.getProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + level + ".featureCaptionCol"));
        LabelProperties labelProps = layer.getLabelProperties();
        labelProps.setLabelExpression(layer.getTableInfo().getColumnName(colLabel));
        layer.setAutoLabel(true);
    }

    /**
     * this private method is to maintain the currentLevel right comparing to the stack
     * if we are going down
     *
     * @throws Exception
     */
    private void findLevelWhoContainsPointClicked(MapWrapper mapWrapper, DoublePoint point) throws Exception {
        // get maximum point in stack
        // for each one pop and verify again the point until its inside
        Shape shape = (Shape) stack.peek();
        // Pops outlines that do not contain the point and lowers the level, never below 1, so the
        // whole-layer bounds stay. Example: level 3 with stack [top, A, B] and a point in A but
        // not B pops B and stops at level 2.
        while (!shape.contains(point.x, point.y) && currentLevel > 1) {
            stack.pop();
            this.setCurrentLevel((this.currentLevel - 1));
            shape = (Shape) stack.peek();
            if (shape.contains(point.x, point.y)) {
                break;
            }
            if (currentLevel == 1) {
                break;
            }
        }
    }

    /**
     * Removes this layer's selection themes from both the MapJ theme list and the geoset, locating
     * them through the workspace layer whose ID is the MapJ layer name.
     */
    private void removeSelection(MapWrapper mapWrapper, FeatureLayer mapJLayer) throws Exception {

        ThemeList tl = mapJLayer.getThemeList();
        // remove all selection in the tree which are on the entire layer
        //
        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        LayerInterface parent = geoset.findLayerByID(mapJLayer.getName());
        // astuce pour retrancher le selection traitement de la selection
        for (int i = 0; i < geoset.size() && geoset.layerAt(i) != parent; i++) {
            // Only geoset entries before the parent are examined; a child counts when it belongs
            // to the parent and is named SELECTION_NAME.
            if (geoset.getParentLayerID(geoset.layerAt(i)) == parent.getLayerID() && SELECTION_NAME.equalsIgnoreCase(geoset.layerAt(i).getName())) {
                Theme theme = tl.getTheme(geoset.layerAt(i).getLayerID() + "");
                tl.remove(theme);
                geoset.remove(geoset.findLayerByID(theme.getName()));
                // Steps back because the removal shifts the following entries down one place.
                i--;
            }
        }
    }

    public synchronized void setCurrentLevel(int newCurrentLevel) {
        this.currentLevel = newCurrentLevel;
    }

    public synchronized void setNbOfLevels(int newNbOfLevels) {
        this.nbOfLevels = newNbOfLevels;
    }

    public synchronized void setNextBounds(DoubleRect newNextBounds) {
        this.nextBounds = newNextBounds;
    }


    /**
     * Reads every componentMaps.<level>.file key and fills both lookup maps. After seven tokens
     * (com, obbelio, map, tools, drilldown, server, componentMaps) comes the level. For example,
     * "...componentMaps.2.file" gives "2".
     */
    public List getDrilldownTablesName(Workspace workspace) {
        List list = new ArrayList();
        Enumeration it = workspace.getProperties().propertyNames();
        while (it.hasMoreElements()) {
            String key = (String) it.nextElement();
            if (key.startsWith("com.obbelio.map.tools.drilldown.server.componentMaps.") && key.endsWith(".file")) {
                StringTokenizer st = new StringTokenizer(key, ".");
                st.nextToken();
                st.nextToken();
                st.nextToken();
                st.nextToken();
                st.nextToken();
                st.nextToken();
                st.nextToken();
                String level = st.nextToken();
                DrilldownLayer drilldownLayer = new DrilldownLayer();
                drilldownLayer.level = Integer.parseInt(level);
                drilldownLayer.file = workspace.getProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + level + ".file");
                drilldownLayer.levelID = workspace.getProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + level + ".levelID");
                // A missing or non-numeric featureIDCol or featureCaptionCol throws here and stops
                // the scan; beginLoading then logs it.
                drilldownLayer.featureIDCol = Integer.parseInt(workspace.getProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + level + ".featureIDCol"));
                drilldownLayer.featureCaptionCol = Integer.parseInt(workspace.getProperty("com.obbelio.map.tools.drilldown.server.componentMaps." + level + ".featureCaptionCol"));
                list.add(drilldownLayer);
                // A repeated level or file name replaces the earlier entry in the matching map.
                this.drilldownLayers.put(level, drilldownLayer);
                this.drilldownLayersByName.put(drilldownLayer.file, drilldownLayer);
            }
        }
        return list;
    }

    @Override
    public void registerDrilldownLayers(Workspace workspace) throws Exception {
        this.getDrilldownTablesName(workspace);
        this.currentLevel = 1;
        // The level count equals the number of distinct configured levels; drilling then starts
        // from level 1.
        this.nbOfLevels = this.drilldownLayers.size();
    }

    /**
     * Configured levels keyed by table file name, used to recognise a layer's table as part of the
     * drilldown.
     */
    protected Map drilldownLayersByName = new TreeMap();

    @Override
    public boolean isTableUsedInDrilldown(Workspace workspace, TableLayer tableLayer) {
        // The table must be a PersistentTable for the cast and file-name lookup to work.
        PersistentTable table = (PersistentTable) workspace.getTable(tableLayer.getName());
        DrilldownLayer drilldownLayer = (DrilldownLayer) drilldownLayersByName.get(table.getFile().getName());
        if (drilldownLayer != null) {
            log.info("tableIsInDrilldown=" + table.getFile());
            return true;
        } else {
            log.info("tableIsNotInDrilldown=" + table.getFile());
            return false;
        }
    }

    @Override
    public String getTableLabelColumn(Workspace workspace, TableLayer tableLayer) {
        PersistentTable table = (PersistentTable) workspace.getTable(tableLayer.getName());
        DrilldownLayer drilldownLayer = (DrilldownLayer) drilldownLayersByName.get(table.getFile().getName());
        // Requires the table's file to be configured as a level; the caption column index is
        // returned as a string.
        return drilldownLayer.featureCaptionCol + "";
    }

    /**
     * Built once when the class loads; if creation fails it stays null and only the error is
     * logged.
     */
    static Rendition TRANSPARENT_RENDITION = null;

    static {
        try {
            TRANSPARENT_RENDITION = RenditionFactory.createFromMapBasic("Brush (1,65280,16777215) Pen (1,1,0)");
            // Fill opacity 0 makes the brush invisible whatever colour the MapBasic style gives.
            TRANSPARENT_RENDITION.setValue(Rendition.FILL_OPACITY, new Float(0));
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Default name, replaced by the localized bundle value in beginLoading.
     */
    String SELECTION_NAME = "S\u0439lection"; // set from beginLoading
}
