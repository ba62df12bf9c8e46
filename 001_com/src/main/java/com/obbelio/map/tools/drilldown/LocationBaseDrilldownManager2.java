/*
 * Drills down through a configured hierarchy of map layers: a click finds the polygon under the
 * point on the current level's layer, records its bounds as the next extent and shows it outlined
 * and labelled on an annotation layer. Levels are read from workspace properties in beginLoading
 * and bound to MapJ layers in finishLoading. initDrilldownState then drills from the screen centre
 * before any click is handled. drilldownAt and rollup move down and up while keeping the shape
 * stack, currentLevel and the per-level features in geometryFeature in step. drilldownAt, rollup
 * and the level and bounds accessors are synchronized on the instance.
 */
package com.obbelio.map.tools.drilldown;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.UndefinedTable;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.drilldown.server.DrilldownManager;
import com.obbelio.map.tools.drilldown.server.Polygon;
import com.obbelio.util.Tools;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.Theme;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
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

public class LocationBaseDrilldownManager2 implements DrilldownManager {
  private static final Log log = LogFactory.getLog(LocationBaseDrilldownManager2.class);
  /**
   * Replaced by the localized name in beginLoading.
   */
  String SELECTION_NAME = "Sйlection";
  /**
   * Stays false until initDrilldownState completes; while false, drilldownAt runs the
   * initialisation first, and the (-1, -1) reset sets it back to false.
   */
  boolean bReady = false;

  /**
   * One-based. After initialisation it equals the stack size, because every push is paired with an
   * increment and every pop with a decrement.
   */
  protected int currentLevel;
  /**
   * Keyed by the level string from the property key; as a TreeMap of strings it sorts
   * lexicographically, so "10" comes before "2".
   */
  protected Map drilldownLayers = new TreeMap();
  /**
   * Level string to the MapJ FeatureLayer of that level, filled by finishLoading.
   */
  protected Map mapJLayers = new TreeMap();
  /**
   * One Shape per level reached: at the bottom the rectangle around the whole top layer, then the
   * path of each polygon drilled into.
   */
  protected Stack stack = new Stack();
  /**
   * Level string to the region feature highlighted while that level is current; "1" holds the
   * bounding rectangle of the top layer.
   */
  protected Map geometryFeature = new TreeMap();
  protected Table table = null;

  private FeatureLayer annotationLayer = null;
  /**
   * Column list shared by every search: the label column is added before a point search and
   * removed right after so names do not pile up between calls; searchAll receives it empty.
   */
  private final Vector noCols = new Vector();
  private static final QueryParams queryParams = new QueryParams(true,
      true, true, true,
      false, SearchType.entire);
  /**
   * Every highlight feature is created with this key, so removeFeature(pk) drops the previous one
   * and the annotation layer holds at most one.
   */
  private static final PrimaryKey pk = new PrimaryKey(new Attribute(1));

  public static final String DRILLDOWN_SELECTION_THEME = "DrilldownTranparentSelection";

  /**
   * Configuration of one level read from the workspace properties; levelID and featureIDCol are
   * only stored here.
   */
  public class DrilldownLayer {
    protected int level;
    protected String file;
    protected String levelID;
    protected int featureIDCol;
    protected int featureCaptionCol;
  }

  protected int nbOfLevels = 1;
  /**
   * Bounds of the most recently entered or restored shape, for callers to read through
   * getNextBounds.
   */
  protected DoubleRect nextBounds = null;

  /**
   * Goes upwards in the hierarchy, popping levels off the stack, until the
   * clicked point is contained in the shape on top of the stack or the top
   * level is reached.
   * @param mapWrapper the map.
   * @param point the point clicked
   * @throws Exception whenever.
   */
  private void findLevelWhoContainsPointClicked(
      MapWrapper mapWrapper, DoublePoint point) throws Exception {
    // The stack is never empty here after initialisation; the loop stops at level 1, so the
    // top-layer rectangle is never popped. Example: with stack [box, A, B] at level 3 and a point
    // inside A but outside B, B is popped and the level drops to 2.
    Shape shape = (Shape) stack.peek();
    while (!shape.contains(point.x, point.y) && currentLevel > 1) {
      stack.pop();
      setCurrentLevel(currentLevel - 1);
      shape = (Shape) stack.peek();
      if (shape.contains(point.x, point.y) || currentLevel == 1) {
        break;
      }
    }
  }

  /**
   * Returns 0 after drilling one level deeper, 1 when nothing is found, on the (-1, -1) reset or
   * on error, 2 when the point lies in the deepest shape already shown, or initialisation's own
   * code for a first click at the centre.
   */
  public synchronized int drilldownAt(MapWrapper mapWrapper, int x, int y) throws Exception {
    MapJ mapJ = mapWrapper.getMapJ();
    // Makes screen-to-numeric transforms yield display coordinates, the same system in which the
    // stacked paths are built.
    mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
    if (!bReady) {
      DoubleRect rect = mapWrapper.getMapJ().getDeviceBounds();

      int retCode = initDrilldownState(mapWrapper);

      // Initialisation already drilled at the screen centre, so a first click there is not
      // repeated. For a width of 801 both this expression and the one in initDrilldownState give
      // 400.
      if (x == (int) rect.width() / 2 && y == (int) rect.height() / 2) {
        return retCode;
      }
    }

    // (-1, -1) is the reset request: highlight, stack and cached features are cleared and the next
    // call initialises again.
    if (stack.size() != 0 && x == -1 && y == -1) {
      stack.removeAllElements();
      geometryFeature.clear();
      try {
        annotationLayer.removeFeature(pk);
      }
      catch (Exception e) {

      }
      currentLevel = 1;
      bReady = false;

      return 1;
    }

    DoublePoint point = mapJ.transformScreenToNumeric(new DoublePoint(x, y));
    // save level & stack
    int tempLevel = currentLevel;
    // Copy of the stack so it and the level can be restored if the search finds nothing or fails.
    Stack tempStack = new Stack();
    for (int i = 0; i < stack.size(); i++) {
      tempStack.push(stack.elementAt(i));
    }
    findLevelWhoContainsPointClicked(mapWrapper, point);
    // Every configured level is already on the stack and the point lies in the deepest shape, so
    // there is nowhere deeper to go.
    if (currentLevel > nbOfLevels) {
      return 2;
    }

    FeatureLayer layerAtCurrentLevel = (FeatureLayer) mapJLayers.get("" + currentLevel);
    try {
      TableLayer tableLayer = (TableLayer) mapWrapper.getWorkspace().getGeoset().findLayerByID(layerAtCurrentLevel.getName());
      log.debug("drilldownAt() layerAtCurrentLevel=" + tableLayer.getName());
      // The caption column is stored as text in drilldownLayersByName and parsed back to an index
      // here.
      int columnIndex = Integer.parseInt(getTableLabelColumn(mapWrapper.getWorkspace(), tableLayer));
      String columnName = layerAtCurrentLevel.getTableInfo().getColumnName(columnIndex);
      noCols.add(columnName);
      FeatureSet featureSet = layerAtCurrentLevel.searchAtPoint(noCols, point, queryParams);
      noCols.clear();
      try {
        Feature feature = featureSet.getNextFeature();
        // No polygon under the point: the climb done by findLevelWhoContainsPointClicked is
        // undone.
        if (feature == null) {
          stack.removeAllElements();
          for (int i = 0; i < tempStack.size(); i++) {
            stack.push(tempStack.elementAt(i));
          }
          currentLevel = tempLevel;
          return 1;
        }
        // find feature and build stack

        VectorGeometry geom = (VectorGeometry) feature.getGeometry();
        Selection selection = new Selection();
        Polygon polygon = new Polygon(geom);

        // The polygon's bounds in display coordinates become nextBounds, and its path is pushed so
        // later clicks can be tested against it.
        GeneralPath path = polygon.getGeneralPath(mapJ.getDisplayCoordSys());
        Rectangle2D rectangle2D = path.getBounds2D();
        nextBounds = new DoubleRect();
        nextBounds.xmin = rectangle2D.getMinX();
        nextBounds.xmax = rectangle2D.getMaxX();
        nextBounds.ymin = rectangle2D.getMinY();
        nextBounds.ymax = rectangle2D.getMaxY();
        stack.push(path);

        currentLevel++;
        // Attribute 0 is the caption column, the only column requested, and it becomes the
        // highlight's label.
        String s = feature.getAttribute(0).toString();
        Attribute[] attributes = new Attribute[]{new Attribute(s)};
        feature = mapJ.getFeatureFactory().createRegion(polygon.getCoords(), null, null, attributes, pk);

        // Stored under the new level so rollup can show this polygon again when returning to it.
        geometryFeature.put(currentLevel + "", feature);
        try {
          annotationLayer.removeFeature(pk);
        }
        catch (Exception e) {

        }
        annotationLayer.addFeature(feature);
      }
      catch (Exception e) {
        log.error("", e);
        throw e;
      }
      finally {
        featureSet.dispose();
      }
    }
    catch (Exception e) {
      // Also reached when the inner block rethrows; the saved stack and level are restored and 1
      // is returned instead of propagating.
      System.err.println(e);
      stack.removeAllElements();
      for (int i = 0; i < tempStack.size(); i++) {
        stack.push(tempStack.elementAt(i));
      }
      currentLevel = tempLevel;
      return 1;
    }
    // Reached only when a feature was found under the point.
    return 0;
  }

  public synchronized int getCurrentLevel() {
    return currentLevel;
  }

  public synchronized int getNbOfLevels() {
    return nbOfLevels;
  }

  public synchronized DoubleRect getNextBounds() {
    return nextBounds;
  }

  /**
   * Computes the union of all feature bounds on the level-1 layer, stores a matching rectangle
   * region under "1" in geometryFeature and returns the rectangle as the base of the stack.
   */
  private Shape getBoundingBoxForEntireTopLayer(MapWrapper mapWrapper) throws Exception {

    // Do search on whole topmost layer to get bounding box

    FeatureLayer layer = (FeatureLayer) mapJLayers.get("1");
    MapJ mapJ = mapWrapper.getMapJ();
    mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
    FeatureSet featureSet = layer.searchAll(noCols, queryParams);

    Feature f = null;
    DoubleRect doubleRect = null;
    // An empty top layer cannot provide a base shape, so this fails instead of returning a
    // zero-size box.
    if ((f = featureSet.getNextFeature()) == null) {
      featureSet.dispose();
      throw new RuntimeException("the layer must have at least one feature");
    }
    // Initial values are overwritten by the first feature, so zero never leaks into the result.
    // Example: bounds (0,0)-(2,3) and (1,-1)-(5,2) give (0,-1)-(5,3).
    double yMax = 0.0;
    double yMin = 0.0;
    double xMax = 0.0;
    double xMin = 0.0;
    xMin = f.getGeometry().getBounds().xmin;
    xMax = f.getGeometry().getBounds().xmax;
    yMin = f.getGeometry().getBounds().ymin;
    yMax = f.getGeometry().getBounds().ymax;
    while ((f = featureSet.getNextFeature()) != null) {
      doubleRect = f.getGeometry().getBounds();
      if (doubleRect.xmin < xMin) {
        xMin = doubleRect.xmin;
      }
      if (doubleRect.xmax > xMax) {
        xMax = doubleRect.xmax;
      }
      if (doubleRect.ymin < yMin) {
        yMin = doubleRect.ymin;
      }
      if (doubleRect.ymax > yMax) {
        yMax = doubleRect.ymax;
      }
    }
    featureSet.dispose();

    Rectangle2D shape = new Rectangle2D.Double();
    shape.setFrameFromDiagonal(xMin, yMin, xMax, yMax);
    double[] points = new double[]{xMin, yMin, xMax, yMin, xMax, yMax, xMin, yMax};
    Attribute[] attributes = new Attribute[]{new Attribute("")};

    Feature feature = mapJ.getFeatureFactory().createRegion(points, null, null, attributes, pk);
    geometryFeature.put("1", feature);
    return shape;
  }

  /**
   * Returns to the parent level: initialises when the stack is empty, returns 3 at level 1,
   * otherwise pops one shape and returns 0 with nextBounds set to the parent shape.
   */
  public synchronized int rollup(MapWrapper mapWrapper) throws Exception {

    if (stack.size() == 0) {
      return initDrilldownState(mapWrapper);
    }

    if (currentLevel == 1) {
      return 3;
    }

    MapJ mapJ = mapWrapper.getMapJ();
    mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
    currentLevel--;
    stack.pop();
    // After the pop the top of the stack is the parent's shape, whose bounds become the extent to
    // show.
    Shape shape = (Shape) stack.peek();

    Rectangle2D rectangle2D = shape.getBounds2D();
    DoubleRect newBounds = new DoubleRect();
    newBounds.xmin = rectangle2D.getMinX();
    newBounds.xmax = rectangle2D.getMaxX();
    newBounds.ymin = rectangle2D.getMinY();
    newBounds.ymax = rectangle2D.getMaxY();

    Feature feature = (Feature) geometryFeature.get("" + currentLevel);
    try {
      annotationLayer.removeFeature(pk);
    }
    catch (Exception e) {
      // Ignore
    }
    // At level 1 the top-layer rectangle is not shown, so the highlight stays removed.
    if (currentLevel > 1) {
      annotationLayer.addFeature(feature);
    }
    nextBounds = newBounds;
    return 0;
  }

  public synchronized void setCurrentLevel(int newCurrentLevel) {
    currentLevel = newCurrentLevel;
  }

  public synchronized void setNbOfLevels(int newNbOfLevels) {
    nbOfLevels = newNbOfLevels;
  }

  public synchronized void setNextBounds(DoubleRect newNextBounds) {
    nextBounds = newNextBounds;
  }

  protected Map drilldownLayersByName = new TreeMap();

  /**
   * Loads the localized selection name, registers this manager among the map's operators and reads
   * the level configuration; any failure is only logged.
   */
  public void beginLoading(MapWrapper mapWrapper) {
    try {
      Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
      if (locale == null) {
        locale = Tools.getDefaultLocale();
      }
      ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.drilldown.LocalStrings", locale);
      SELECTION_NAME = rb.getString("drilldown.selection.name");
      mapWrapper.getOperators().add(this);
      table = table;
      registerDrilldownLayers(mapWrapper.getWorkspace());
    }
    catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Binds each configured level to its MapJ layer by matching the file name of the layer's
   * persistent table with the file property of a level; layers of other table kinds are skipped.
   */
  public void finishLoading(MapWrapper mapWrapper) {
    Geoset geoset = mapWrapper.getWorkspace().getGeoset();

    for (int i = 0; i < geoset.size(); i++) {
      if (geoset.layerAt(i) instanceof TableLayer) {
        TableLayer tableLayer = (TableLayer) geoset.layerAt(i);
        MapJ mapJ = mapWrapper.getMapJ();
        // MapJ layers are looked up by the geoset layer id as a string.
        FeatureLayer l = (FeatureLayer) mapJ.getLayers().get(tableLayer.getLayerID() + "");
        if (mapWrapper.getWorkspace().getTable(tableLayer.getName()) instanceof PersistentTable) {

          PersistentTable table = (PersistentTable) mapWrapper.getWorkspace().getTable(tableLayer.getName());
          DrilldownLayer drilldownLayer = (DrilldownLayer) drilldownLayersByName.get(table.getFile().getName());
          if (drilldownLayer != null) {
            mapJLayers.put("" + drilldownLayer.level, l);
          }
        }
      }
    }
  }

  public void tableLoaded(MapWrapper mapWrapper, TableLayer table) {
  }

  public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme) {
  }

  public LocationBaseDrilldownManager2() {
  }

  /**
   * Returns the levels in the TreeMap's lexicographic order of level strings.
   */
  public DrilldownLayer[] getDrilldownLayers() {
    int n = drilldownLayers.size();
    DrilldownLayer[] ddl = new DrilldownLayer[n];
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
   * Reads the drilldown levels from the workspace properties and registers them.
   */
  public List getDrilldownTablesName(Workspace workspace) {
    List list = new ArrayList();
    Enumeration it = workspace.getProperties().propertyNames();
    while (it.hasMoreElements()) {
      String key = (String) it.nextElement();
      // Key format: com.obbelio.map.tools.drilldown.server.componentMaps.<level>.file. Seven prefix
      // tokens are skipped and the eighth is the level. The level, featureIDCol and
      // featureCaptionCol must parse as integers, or NumberFormatException ends the scan.
      if (key.startsWith("com.obbelio.map.tools.drilldown.server.componentMaps.") &&
          key.endsWith(".file")) {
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

        // Reads the remaining properties with the level text exactly as it appears in the key, so
        // "01" and "1" are separate entries.
        drilldownLayer.file = workspace.getProperty("com.obbelio.map.tools." +
            "drilldown.server.componentMaps." + level + ".file");
        drilldownLayer.levelID = workspace.getProperty("com.obbelio.map." +
            "tools.drilldown.server.componentMaps." + level + ".levelID");
        // A missing or non-numeric property makes parseInt throw NumberFormatException, which ends
        // the scan.
        drilldownLayer.featureIDCol = Integer.parseInt(workspace.getProperty(
            "com.obbelio.map.tools.drilldown.server.componentMaps." + level +
            ".featureIDCol"));
        drilldownLayer.featureCaptionCol = Integer.parseInt(workspace.getProperty(
            "com.obbelio.map.tools.drilldown.server.componentMaps." + level +
            ".featureCaptionCol"));
        list.add(drilldownLayer);
        log.debug("drilldownLayer.file=" + drilldownLayer.file);
        drilldownLayers.put(level, drilldownLayer);
        // Keyed by the file property, which finishLoading and getTableLabelColumn compare with the
        // name of the table's file, so only that bare name will match.
        drilldownLayersByName.put(drilldownLayer.file, drilldownLayer);
      }
    }

    return list;
  }

  public void registerDrilldownLayers(Workspace workspace)
      throws Exception {
    getDrilldownTablesName(workspace);

    currentLevel = 1;
    // The number of levels is the number of distinct level strings registered.
    nbOfLevels = drilldownLayers.size();
  }

  /**
   * Descends from level while a polygon lies under the point, pushing each path and caching its
   * highlight, and returns the deepest feature found or featureFound when level has none. It
   * assumes currentLevel equals level on entry, so geometryFeature keys and layer levels stay
   * aligned.
   */
  public Feature recursivelySearchAtPoint(MapWrapper mapWrapper, DoublePoint point, int level, Feature featureFound) throws Exception {
    FeatureLayer layerAtCurrentLevel = (FeatureLayer) mapJLayers.get("" + level);
    Feature feature = null;
    TableLayer tableLayer = (TableLayer) mapWrapper.getWorkspace().getGeoset().findLayerByID(layerAtCurrentLevel.getName());
    int columnIndex = Integer.parseInt(getTableLabelColumn(mapWrapper.getWorkspace(), tableLayer));
    String columnName = layerAtCurrentLevel.getTableInfo().getColumnName(columnIndex);
    noCols.add(columnName);
    FeatureSet featureSet = layerAtCurrentLevel.searchAtPoint(noCols, point, queryParams);
    noCols.clear();

    try {
      feature = featureSet.getNextFeature();
      // Nothing at this level: the caller's feature from the level above is the deepest match.
      if (feature == null) {
        return featureFound;
      }
      // find feature and build stack
      else {
        VectorGeometry geom = (VectorGeometry) feature.getGeometry();
        MapJ mapJ = mapWrapper.getMapJ();
        Polygon polygon = new Polygon(geom);

        GeneralPath path = polygon.getGeneralPath(mapJ.getDisplayCoordSys());
        Rectangle2D rectangle2D = path.getBounds2D();
        nextBounds = new DoubleRect();
        nextBounds.xmin = rectangle2D.getMinX();
        nextBounds.xmax = rectangle2D.getMaxX();
        nextBounds.ymin = rectangle2D.getMinY();
        nextBounds.ymax = rectangle2D.getMaxY();
        stack.push(path);

        String s = feature.getAttribute(0).toString();
        Attribute[] attributes = new Attribute[]{new Attribute(s)};
        feature = mapJ.getFeatureFactory().createRegion(polygon.getCoords(), null, null, attributes, pk);

        // Cached under the level it leads into, as drilldownAt does after incrementing.
        geometryFeature.put((currentLevel + 1) + "", feature);
      }
    }

    finally {
      featureSet.dispose();
    }

    currentLevel++;
    // The last configured level was consumed, so there is no layer to descend into.
    if (currentLevel > nbOfLevels) {
      return feature;
    } else {
      FeatureLayer layerAtNextLevel = (FeatureLayer) mapJLayers.get("" + (level + 1));
      String layerAtCurrentLevelID = layerAtCurrentLevel.getName();
      String layerAtNextLevelID = layerAtNextLevel.getName();
      // Stops where the current layer is visible at the present zoom and the next one is not, so
      // the drill ends at the deepest level the map actually shows.
      if (isLayerVisibleWithinZoom(mapWrapper, layerAtCurrentLevelID) && !isLayerVisibleWithinZoom(mapWrapper, layerAtNextLevelID)) {
        return feature;
      } else {
        return recursivelySearchAtPoint(mapWrapper, point, level + 1, feature);
      }
    }
  }

  /**
   * Treats a layer with no zoom range or with zoom layering off as always visible.
   */
  public boolean isLayerVisibleWithinZoom(MapWrapper mapWrapper, String layerID) throws Exception {
    LayerInterface layerI = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);

    ZoomRange zoomRange = layerI.getZoomRange();
    if (zoomRange == null || !layerI.isZoomLayer()) {
      return true;

    } else {
      MapJ mapJ = mapWrapper.getMapJ();

      LinearUnit mapJDistanceUnits = mapJ.getDistanceUnits();
      LinearUnit zoomRangeUnits = UnitFactory.createLinearUnit(zoomRange.getUnit());
      double zoom = zoomRangeUnits.convert(mapJ.getZoom(), mapJDistanceUnits);
      // Both bounds are exclusive: a zoom exactly equal to the minimum or maximum counts as not
      // visible.
      return zoomRange.getMin() < zoom && zoom < zoomRange.getMax();
    }
  }

  /**
   * Creates an in-memory annotation layer with one "Label" column, inserts it into the workspace
   * geoset and the MapJ layers, and styles it so the highlighted polygon shows as an outline with
   * a centred label.
   */
  private void addDrilldownLayer(MapWrapper mapWrapper) throws Exception {
    Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
    if (locale == null) {
      locale = Tools.getDefaultLocale();
    }
    ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.drilldown.LocalStrings", locale);
    String SELECTION_NAME = rb.getString("drilldown.selection.name");
    // A single-column table in the display coordinate system, matching the coordinates of the
    // highlight polygons.
    TableInfoImpl tableInfo = new TableInfoImpl(
        SELECTION_NAME,
        mapWrapper.getMapJ().getDisplayCoordSys(),
        new String[]{"Label"},
        new int[]{7},
        1, null, false);
    AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(tableInfo);
    AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(SELECTION_NAME);
    LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
    TableLayer tableLayer = new TableLayerImpl(SELECTION_NAME);
    mapWrapper.getWorkspace().addTable(SELECTION_NAME, new UndefinedTable());
    Geoset g = mapWrapper.getWorkspace().getGeoset();
    g.insertNewLayer(tableLayer);

    // Inserted at index 0 of the MapJ layer list, under the same id as the new geoset layer.
    annotationLayer = (FeatureLayer) mapWrapper.getMapJ().getLayers().insertLayer(
        dpr, atdh, 0, tableLayer.getLayerID() + "");

    LabelProperties labelProps = annotationLayer.getLabelProperties();
    labelProps.setDuplicationAllowed(false);
    labelProps.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_CENTER);
    labelProps.setLabelExpression(annotationLayer.getTableInfo().getColumnName(0));
    labelProps.setLineLabelHorizontal(true);
    labelProps.setOverlapAllowed(true);
    labelProps.setOverridePriority(false);
    labelProps.setVerticalAlignment(LabelProperties.VERT_ALIGN_CENTER);
    labelProps.setOffset(new DoublePoint(5.0, 5.0));

    String polygonRenditionBasicString = mapWrapper.getWorkspace().getProperty(
        "map.tools.drilldown.LocationBaseDrilldownManager2.rendition",
        "Pen (1,2,16711680)  Brush (1,16777215,16777215)");
    Rendition rendition = RenditionFactory.createFromMapBasic(polygonRenditionBasicString);
    // Fill opacity is forced to zero whatever the configured brush, so only the outline covers the
    // map.
    rendition.setValue(Rendition.FILL_OPACITY, new Float(0.0));
    Theme theme = new OverrideTheme(rendition, SELECTION_NAME);
    annotationLayer.getThemeList().add(theme);

    Rendition labelRendition = new RenditionImpl();
    String labelRenditionBasicString = mapWrapper.getWorkspace().getProperty(
        "map.tools.drilldown.LocationBaseDrilldownManager2.label.rendition",
        "Font (\"SansSerif\",257,12,0,16777215)");
    // The configured label rendition replaces the empty RenditionImpl created just above.
    labelRendition = RenditionFactory.createFromMapBasic(labelRenditionBasicString);
    labelRendition.setValue(Rendition.FILL_OPACITY, new Float(0.0));
    annotationLayer.getLabelProperties().setRendition(labelRendition);

    annotationLayer.getLabelProperties().setOverlapAllowed(true);
    annotationLayer.setAutoLabel(true);
  }

  /**
   * Resets the stack to the top-layer rectangle, turns off auto-labelling on the drilldown layers,
   * creates the annotation layer on first use and drills from the screen centre. Returns 1 when
   * nothing lies under the centre, leaving bReady false; otherwise 0.
   */
  private int initDrilldownState(MapWrapper mapWrapper) throws Exception {
    stack.removeAllElements();
    stack.push(getBoundingBoxForEntireTopLayer(mapWrapper));
    // Turns off labels on the drilldown layers so that only the annotation layer labels the
    // selection.
    inactiveLabels();
    if (annotationLayer == null) {
      addDrilldownLayer(mapWrapper);
    }
    MapJ mapJ = mapWrapper.getMapJ();
    DoubleRect deviceBounds = mapJ.getDeviceBounds();
    int x = (int) (deviceBounds.width() / 2.0);
    int y = (int) (deviceBounds.height() / 2.0);
    DoublePoint point = mapJ.transformScreenToNumeric(new DoublePoint(x, y));
    Feature feature = null;

    try {
      feature = recursivelySearchAtPoint(mapWrapper, point, 1, null);
      // Nothing at the centre: bReady stays false, so the next drilldownAt initialises again.
      if (feature == null) {
        return 1;
      }
      try {
        annotationLayer.removeFeature(pk);
      }
      catch (Exception e) {
      }
      annotationLayer.addFeature(feature);
    }
    catch (Exception e1) {
      log.error("", e1);
    }

    bReady = true;
    return 0;
  }

  private void inactiveLabels() {
    Collection c = mapJLayers.values();
    Iterator itr = c.iterator();
    while (itr.hasNext()) {
      FeatureLayer layer = (FeatureLayer) itr.next();
      layer.setAutoLabel(false);
    }
  }

  /**
   * Throws ClassCastException if the table is not persistent; otherwise true only when its file
   * name is registered as a level.
   */
  public boolean isTableUsedInDrilldown(Workspace workspace, TableLayer tableLayer) {
    PersistentTable table = (PersistentTable) workspace.getTable(tableLayer.getName());
    DrilldownLayer drilldownLayer = (DrilldownLayer) drilldownLayersByName.get(table.getFile().getName());
    if (drilldownLayer != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the level's caption column as text. A table whose file is not registered leaves
   * drilldownLayer null, and the dereference throws NullPointerException.
   */
  public String getTableLabelColumn(Workspace workspace, TableLayer tableLayer) {
    PersistentTable table = (PersistentTable) workspace.getTable(tableLayer.getName());
    DrilldownLayer drilldownLayer = (DrilldownLayer) drilldownLayersByName.get(table.getFile().getName());
    return drilldownLayer.featureCaptionCol + "";
  }
}
