/*
 * Builds the live map from a workspace description. build() first reads the drilldown and listener
 * settings and tells listeners that loading has begun. It then sets the coordinate system, center
 * and zoom from the geoset, loads each layer from the last index to the first, applies group
 * visibility and tells listeners that loading has finished. Table layers become feature layers
 * with labels, zoom ranges and a global override theme. Theme layers go to a builder for their
 * type, and each is then hung under its parent feature layer. Static helpers keep a set of
 * transparent override themes that hide a layer outside its zoom range or while it is disabled,
 * and they move these themes toward the end of the layer's theme list.
 */
package com.obbelio.map.loader;

import com.obbelio.map.dp.advancedstyle.AdvancedStyleDataProviderHelper;
import com.obbelio.map.dp.advancedstyle.AdvancedStyleTableDescHelper;
import com.obbelio.map.om.AbstractTableLayer;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LabelOverride;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.WMSTable;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceException;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.drilldown.server.DrilldownManager;
import com.obbelio.map.util.InfoEx;
import com.obbelio.map.util.LabelExpressionUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.map.util.TranslucidityUtils;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.ConversionException;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance works against one MapWrapper, reading its workspace and changing its MapJ. Each
 * call to build() runs registerListeners again, so the listener list grows with every call on the
 * same instance.
 */
public class WorkspaceLoader implements Builder {

  private static Log log = LogFactory.getLog(WorkspaceLoader.class);
  /**
   * Source of both the workspace description and the MapJ being filled in; every load step reads
   * it through this field or getMapWrapper().
   */
  private MapWrapper mapWrapper = null;

  public final static String ALPHA_OVERRIDE_THEME = "alphaoverride090915";

  /**
   * Name of the override theme that setOverride builds from the layer's visual description. It is
   * placed at index 0 of the theme list and is also passed to TranslucidityUtils when the layer
   * alpha is applied.
   */
  public final static String GLOBAL_OVERRIDE_THEME = "globaloverride564729001q";
  /**
   * Name of the fully transparent override theme that every loaded feature layer gets.
   * addTransparentOverride enables it exactly when the feature layer itself is disabled.
   */
  public final static String TRANSPARENT_OVERRIDE_THEME = "override0986325";
  /**
   * Name of the transparent override that covers zoom 0 up to the layer's minimum zoom, created
   * only for zoom layers.
   */
  public final static String TRANSPARENT_OVERRIDE_THEME_MIN =
      "overrideMin9876352";
  /**
   * Name of the transparent override that covers zoom from the layer's maximum zoom up to
   * Double.MAX_VALUE, created only for zoom layers.
   */
  public final static String TRANSPARENT_OVERRIDE_THEME_MAX =
      "overrideMax075423";
  /**
   * Workspace property prefix, followed by a layer ID. For example, a property
   * "label.following.layer.7" set to "true" makes the labels of layer 7 follow the line path.
   */
  public final static String LABEL_FOLLOWING_PATH_PREFIX =
      "label.following.layer.";

  /**
   * Used by checkTransparentOverride as the label minimum zoom when the label properties have
   * none.
   */
  public final static Distance DEFAULT_ZOOM_MIN = new Distance(0.0d,
      LinearUnit.kilometer);
  /**
   * Used as the label maximum zoom when none is set, so that the clamping against the layer range
   * always has a number to compare.
   */
  public final static Distance DEFAULT_ZOOM_MAX = new Distance(100000,
      LinearUnit.kilometer);

  public WorkspaceLoader(MapWrapper mapWrapper) {
    this.mapWrapper = mapWrapper;
  }

  /**
   * Loading order matters. Listeners are registered before the begin event, the view is set before
   * any layer is loaded, and group visibility is applied only after all layers exist. The
   * workspace is removed from the application properties only after the finish listeners have run.
   */
  public void build() throws Exception {
    try {

      // The drilldown manager is created only when this property equals "true", ignoring case and
      // surrounding spaces. Its class name is read from the hierarchyManager property and the
      // class is built through its no-argument constructor.
      if (mapWrapper.getWorkspace().getProperty(
          "com.obbelio.map.tools.drilldown.server") != null) {
        if ("true".equals(mapWrapper.getWorkspace().getProperty(
            "com.obbelio.map.tools.drilldown.server").toLowerCase()
            .trim())) {
          String drilldownManagerName =
              mapWrapper.getWorkspace().getProperty(
                  "com.obbelio.map.tools.drilldown.server.hierarchyManager")
                  .trim();
          DrilldownManager drilldownManager =
              (DrilldownManager) Class.forName(drilldownManagerName)
                  .newInstance();
          // The manager is added before registerListeners runs, so it is notified ahead of every
          // configured listener, because dispatch follows insertion order.
          addLoaderListener(drilldownManager);
        }
      }

      registerListeners();

      dispatchBeginLoading();
      MapJ mapj = this.mapWrapper.getMapJ();
      Workspace workspace = this.mapWrapper.getWorkspace();

      validate(workspace);

      if (mapj.getApplicationProperties() == null) {
        mapj.setApplicationProperties(new Properties());
      }

      // Listeners and layer loaders can find the workspace under the key "workspace" while loading
      // runs. An entry that is already present is kept, but it is still removed once loading
      // finishes.
      if (mapj.getApplicationProperties().get("workspace") == null) {
        mapj.getApplicationProperties()
            .put("workspace", workspace);
      }

      // The instance key is copied into the application properties as a string.
      if (this.mapWrapper.getAttribute("mapInstanceKey") != null) {
        mapj.getApplicationProperties().setProperty("mapInstanceKey",
            this.mapWrapper.getAttribute("mapInstanceKey").toString());
      }

      Geoset geoset = workspace.getGeoset();
      Geoset layers = geoset;
      CoordSys coordSys;
      // If the geoset's coordinate-system string cannot be parsed, the error is logged and a
      // datumless longitude/latitude system is used, so loading continues.
      try {
        coordSys = CoordSys.createFromMapBasic(geoset.getCoordSys());
      }
      catch (Exception e) {
        log.error(
            "Error while creating coord sys from MapBasic. Using CoordSys.longLatDatumless.",
            e);
        coordSys = CoordSys.longLatDatumless;
      }
      mapj.setDisplayCoordSys(coordSys);
      mapj.setNumericCoordSys(coordSys);
      log.debug("Coord sys: " + coordSys.toMapBasicString());
      mapj.setCenter(new DoublePoint(geoset.getCenter().getX(), geoset
          .getCenter().getY()));
      // The distance unit and the numeric zoom both come from the same geoset zoom record, and the
      // unit is set before the zoom value.
      mapj.setDistanceUnits(UnitFactory
          .createLinearUnit(geoset.getZoom().getUnit()));
      mapj.setZoom(geoset.getZoom().getZoom());

      log.debug("build() mapj zoom = " + mapj.getZoom() + ";"
          + mapj.getDistanceUnits().getName() + ";"
          + geoset.getZoom().getUnit());
      // Layers run from the last geoset index down to 0. A theme layer needs its parent feature
      // layer already in MapJ, because addTransparentOverride throws otherwise, so the parent must
      // sit at a higher index. createASFeatureLayer inserts at position 0, so a layer loaded later
      // ends up ahead of one loaded earlier.
      for (int i = layers.size() - 1; i >= 0; i--) {
        LayerInterface layer = layers.layerAt(i);
        load(layer);
      }

      // Runs after every layer is loaded, so group visibility wins over the visibility set per
      // layer. For a theme layer member without its own FeatureLayer, its theme in the parent's
      // theme list is toggled instead; other members without one are skipped.
      List<LayerGroup> groups = workspace.getGeoset().getAllGroups();
      for (LayerGroup group : groups) {
        group.accept(null, new LayerGroup.GroupVisitor() {
          public void visit(Object context, LayerInterface li) throws Exception {
            Layers layers = mapWrapper.getMapJ().getLayers();
            // MapJ layers are keyed by the decimal string of the workspace layer ID. This same key
            // is used when layers are created.
            FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
            if (layer == null) {
              if (!(li instanceof ThemeLayer)) return;
              LayerInterface parent = ((ThemeLayer) li).getParent();
              log.debug("Parent layer: " + parent.getName());

              layer =
                  (FeatureLayer) layers.get(parent.getLayerID() + "");
              ThemeList tl = layer.getThemeList();
              tl.getTheme(li.getLayerID() + "").setEnabled(group.isReallyVisible());
            }
            else
              layer.setEnabled(group.isReallyVisible());
          }

          // Visiting a nested group does nothing here; only layer members are enabled or disabled.
          public void visit(Object context, LayerGroup li)
              throws Exception {
          }
        });
      }

      dispatchFinishLoading();

      // The entry is removed even if it was already present before build() began.
      if (mapj.getApplicationProperties()!=null)
        mapj.getApplicationProperties().remove(
         "workspace");

      MapJUtil.addWmsHack(mapj);
    }
    catch (ConversionException ce) {
      throw new ConversionException();
    }
  }

  public void registerListeners() {
    registerListeners(this, mapWrapper);
  }

  /**
   * Base listeners come from the comma-separated class list "list.loaderlistener.base". They are
   * added only when a loader is given. A failure here, such as a missing class or a failed cast,
   * is caught by the outer handler and logged. It ends the method, so the later listeners and
   * InfoEx are not registered.
   */
  public static void registerListeners(WorkspaceLoader workspaceLoader,
      MapWrapper mapWrapper) {
    try {
      String listenersString = Tools.getString("list.loaderlistener.base");
      if (listenersString != null && !listenersString.equals("")) {
        String[] listeners = listenersString.trim().split(",");
        for (int i = 0; i < listeners.length; i++) {
          if (workspaceLoader != null)
            workspaceLoader
                .addLoaderListener((LoaderListener) Class.forName(
                    listeners[i].trim()).newInstance());
        }
      }
      // Registering specific listeners for this workspace
      String s =
          mapWrapper.getWorkspace().getProperty("mapEventListeners");
      // The literal text "null" is treated like a missing property.
      if (s != null && !s.equals("null")) {
        String[] mapEventListeners = s.trim().split(",");
        for (int i = 0; i < mapEventListeners.length; i++) {
          try {
            Object listener =
                Class.forName(mapEventListeners[i].trim()).newInstance();
            if (listener instanceof LoaderListener)
              if (workspaceLoader != null)
                workspaceLoader.addLoaderListener((LoaderListener) listener);
            if (listener instanceof PropertyChangeListener)
              mapWrapper.addPropertyChangeListener((PropertyChangeListener) listener);
            if (listener instanceof RenderListener)
              mapWrapper.addRenderListener((RenderListener) listener);
          }
          catch (java.lang.ClassNotFoundException e) {
            // A missing class is logged as a warning unless its name contains "ZoomHistory", in
            // which case it is skipped without a message. Any other exception from this entry goes
            // to the outer handler.
            if (mapEventListeners[i].indexOf("ZoomHistory") == -1)
              log.warn("Listener not found, maybe deprecated: "
                  + mapEventListeners[i].trim());
          }
        }
      }
      // Added after all configured listeners, and only when nothing earlier has thrown.
      mapWrapper.addRenderListener(new InfoEx());
    }
    catch (Exception e) {
      log.error("", e);
    }
  }


  /**
   * Layers that are neither table layers nor theme layers are skipped.
   */
  private void load(LayerInterface layer) throws Exception {
    if (layer instanceof TableLayer) {
      load((TableLayer) layer);
    }
    else if (layer instanceof ThemeLayer) {
      load((ThemeLayer) layer);
    }
  }

  /**
   * The parent is set before anything else, because both the builders and addTransparentOverride
   * read theme.getParent(). The builder is chosen by the first instanceof test that matches. A
   * theme that matches none of them is built by nothing, but it still gets the override handling
   * and the themeLoaded event.
   */
  public void load(ThemeLayer theme) throws Exception {
    updateThemeParent(theme);
    ThematicBuilder builder = null;
    if (theme instanceof BarChartTheme) {
      builder = new BarChartThemeBuilder(mapWrapper, (BarChartTheme) theme);
    }
    else if (theme instanceof PieChartTheme) {
      builder = new PieChartThemeBuilder(mapWrapper, (PieChartTheme) theme);
    }
    else if (theme instanceof GradSymbol) {
      builder = new GradSymbolBuilder(mapWrapper, (GradSymbol) theme);
    }
    else if (theme instanceof IndividualValue) {
      builder =
          new IndividualValueBuilder(mapWrapper, (IndividualValue) theme);
    }
    else if (theme instanceof RangedTheme) {
      builder = new RangedThemeBuilder(mapWrapper, (RangedTheme) theme);
    }
    if (builder != null)
      builder.build();
    addTransparentOverride(theme);
    dispatchThemeLoaded(theme);
  }

  /**
   * The parent is found by the ID that the geoset records for this theme. It is stored on the
   * theme object itself.
   */
  private void updateThemeParent(ThemeLayer theme) {
    Geoset geoset = mapWrapper.getWorkspace().getGeoset();
    int parentLayerID = geoset.getParentLayerID(theme);
    theme.setParent(geoset.findLayerByID(parentLayerID));
  }

  /**
   * Hides the layer from zoom 0 up to its minimum zoom. The layer's min zoom is converted to the
   * map's distance units.
   */
  public static void createBottomTransparentOverride(FeatureLayer layer,
      MapJ mapJ) {
    // The layer minimum is converted into the map's units. For example, a minimum of 5 km on a map
    // in miles gives an override from 0 to about 3.107 miles.
    OverrideTheme overMin = new OverrideTheme(createTransparentRendition(),
        TRANSPARENT_OVERRIDE_THEME_MIN);
    overMin.setZoom(true);
    overMin.setZoomMin(new com.zalberio.unit.Distance(0.0, mapJ
        .getDistanceUnits()));
    overMin.setZoomMax(new com.zalberio.unit.Distance(layer.getMinZoom()
        .getScalarValue(mapJ.getDistanceUnits()), mapJ.getDistanceUnits()));
    layer.getThemeList().add(overMin);
  }

  public static void createTopTransparentOverride(FeatureLayer layer,
      MapJ mapJ) {
    // For example, a layer maximum of 200 km on a map in kilometres gives an override from 200 to
    // Double.MAX_VALUE km, hiding the layer at every wider zoom.
    OverrideTheme overMax = new OverrideTheme(createTransparentRendition(),
        TRANSPARENT_OVERRIDE_THEME_MAX);
    overMax.setZoom(true);
    overMax.setZoomMin(new com.zalberio.unit.Distance(layer.getMaxZoom()
        .getScalarValue(mapJ.getDistanceUnits()), mapJ.getDistanceUnits()));
    overMax.setZoomMax(new com.zalberio.unit.Distance(Double.MAX_VALUE, mapJ
        .getDistanceUnits()));
    layer.getThemeList().add(overMax);
  }

  private void addTransparentOverride(ThemeLayer theme) {
    // Symbol themes get no transparent override handling on their parent.
    if (theme instanceof SymbolTheme) return;
    LayerInterface parent = theme.getParent();
    MapJ mapj = mapWrapper.getMapJ();
    Layers mLayers = mapj.getLayers();

    FeatureLayer mLayer =
        (FeatureLayer) mLayers.get(parent.getLayerID() + "");
    // The parent feature layer must already be in MapJ. If it is missing, a NullPointerException
    // is thrown, which ends build().
    if (mLayer != null) {
      addTransparentOverride(mLayer, mapWrapper);
      checkTransparentOverride(mLayer, mapWrapper);
    }
    else {
      throw new NullPointerException("Layer not in MapJ");
    }
  }

  /**
   * The workspace layer is found through the feature layer's name, which is its layer ID. Zoom
   * layers receive MIN and MAX overrides if they lack them. Every layer receives the plain
   * transparent override. Then the overrides are reordered toward the end of the theme list.
   */
  public static void addTransparentOverride(FeatureLayer mLayer,
      MapWrapper mapWrapper) {
    LayerInterface parentLayerI =
        mapWrapper.getWorkspace().getGeoset().findLayerByID(mLayer.getName());
    MapJ mapj = mapWrapper.getMapJ();
    ThemeList tl = mLayer.getThemeList();

    if (parentLayerI.isZoomLayer()) {
      if (tl.getTheme(TRANSPARENT_OVERRIDE_THEME_MIN) == null) {
        createBottomTransparentOverride(mLayer, mapj);
      }
      if (tl.getTheme(TRANSPARENT_OVERRIDE_THEME_MAX) == null) {
        createTopTransparentOverride(mLayer, mapj);
      }
    }

    if (tl.getTheme(TRANSPARENT_OVERRIDE_THEME) == null) {
      OverrideTheme override =
          new OverrideTheme(createTransparentRendition(),
              TRANSPARENT_OVERRIDE_THEME);
      tl.add(override);
    }

    // The themes are copied into a separate list first, so the remove and add calls below do not
    // change the collection being iterated.
    Iterator iterator = tl.iterator();
    List themeList = new LinkedList();
    while (iterator.hasNext()) {
      themeList.add(iterator.next());
    }

    iterator = themeList.iterator();
    while (iterator.hasNext()) {
      Theme mTheme = (Theme) iterator.next();
      // Each of the three transparent overrides is moved to the end, in the order of the copied
      // list. For example, [G, R, MIN, MAX, T] ends this loop unchanged, because each one is
      // removed and re-appended in turn. The plain override is switched on here exactly when the
      // layer is off.
      if ((mTheme instanceof OverrideTheme)
          && (mTheme.getName().equals(TRANSPARENT_OVERRIDE_THEME)
              || mTheme.getName().equals(TRANSPARENT_OVERRIDE_THEME_MIN) || mTheme.getName().equals(
              TRANSPARENT_OVERRIDE_THEME_MAX))) {
        if (mTheme.getName().equals(TRANSPARENT_OVERRIDE_THEME)) {
          mTheme.setEnabled(!mLayer.isEnabled());
        }
        tl.remove(mTheme);
        tl.add(mTheme);

      }
    }

    // Only the first other override theme is moved after them. Continuing the example, G moves and
    // the list becomes [R, MIN, MAX, T, G].
    iterator = themeList.iterator();
    while (iterator.hasNext()) {
      Theme mTheme = (Theme) iterator.next();
      if ((mTheme instanceof OverrideTheme)
          && !mTheme.getName().equals(TRANSPARENT_OVERRIDE_THEME)
          && !mTheme.getName().equals(TRANSPARENT_OVERRIDE_THEME_MIN)
          && !mTheme.getName().equals(TRANSPARENT_OVERRIDE_THEME_MAX)) {
        tl.remove(mTheme);
        tl.add(mTheme);
        break;
      }
    }

    iterator = null;
    themeList.clear();
  }

  /**
   * Resets the feature layer's enabled, zoom-layer and auto-label flags from the workspace layer.
   * It removes and rebuilds all three transparent overrides, then decides from whether a thematic
   * theme is present whether to keep them and how to clamp the label zoom.
   */
  public static void checkTransparentOverride(FeatureLayer layer,
      MapWrapper mapWrapper) {
    ThemeList themeList = layer.getThemeList();
    mapWrapper.getMapJ();
    LayerInterface layerI =
        mapWrapper.getWorkspace().getGeoset().findLayerByID(layer.getName());
    // Enabled is set before addTransparentOverride runs, because that call enables the plain
    // override as the inverse of this flag.
    layer.setEnabled(layerI.isVisible());

    layer.setZoomLayer(layerI.isZoomLayer());

    Label label = null;
    if (layerI instanceof Labelable)
      label = ((Labelable) layerI).getLabel();
    layer.setAutoLabel(label != null && label.getAuto());
    try {
      // Any exception while removing one override is ignored, so the removals that follow still
      // run.
      themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME_MIN));
    }
    catch (Exception e) {
    }

    try {
      themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME_MAX));
    }
    catch (Exception e) {
    }

    try {
      themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME));
    }
    catch (Exception e) {
    }

    addTransparentOverride(layer, mapWrapper);
    layer.setEnabled(layerI.isVisible());

    layer.setZoomLayer(layerI.isZoomLayer());

    // haveTheme is true when at least one entry is not an OverrideTheme, for example a ranged or
    // individual-value theme. A list holding only overrides leaves it false.
    boolean haveTheme = false;
    if (themeList.size() > 0) {
      for (int i = 0; i < themeList.size(); i++) {
        if (!(themeList.elementAt(i) instanceof OverrideTheme)) {
          haveTheme = true;
          break;
        }
      }
    }

    if (layer.isEnabled()) {

      try {
        // A visible layer needs no plain transparent override, so the one just re-added is removed
        // again.
        themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME));
      }
      catch (Exception e) {
      }

      if (layer.isZoomLayer() && haveTheme) {
        BaseLabelProperties labels = layer.getLabelProperties();
        // Null label distances are replaced by the defaults of 0 and 100000 km before their scalar
        // values are read.
        if (labels.getDistanceMax() == null)
          labels.setZoomMax(DEFAULT_ZOOM_MAX);
        double labelsZoomMax = labels.getDistanceMax().getScalarValue();
        if (labels.getDistanceMin() == null)
          labels.setZoomMin(DEFAULT_ZOOM_MIN);
        double labelsZoomMin = labels.getDistanceMin().getScalarValue();

        if (labels.isZoom()) {
          labelsZoomMax = labels.getDistanceMax().getScalarValue();
          labelsZoomMin = labels.getDistanceMin().getScalarValue();
        }

        // With label zoom off, the label range becomes the layer range. With it on, each bound is
        // only narrowed. For example, a layer range of 1–50 km with labels at 0–100 km gives
        // labels 1–50 km, while labels at 5–20 km stay as they are.
        if (!labels.isZoom()
            || (layer.getMaxZoom().getScalarValue() < labelsZoomMax)) {
          Distance d = new Distance(layer.getMaxZoom());
          labels.setZoomMax(d);
        }

        if (!labels.isZoom()
            || (layer.getMinZoom().getScalarValue() > labelsZoomMin)) {
          Distance d = new Distance(layer.getMinZoom());
          labels.setZoomMin(d);
        }

        // The label zoom range is always switched on after clamping, so labels follow the layer
        // range.
        labels.setZoom(true);
        double layerMax =
            layer.getMaxZoom().getScalarValue(LinearUnit.kilometer);
        double layerMin =
            layer.getMinZoom().getScalarValue(LinearUnit.kilometer);

        // Only themes whose name is a geoset layer ID are checked, which skips the overrides. If
        // any one of them has zoom off, or a kilometre range reaching past the layer range, the
        // zoom-layer flag is cleared. For example, a layer at 1–50 km with a theme at 0–50 km
        // clears it because 0 < 1.
        Iterator it = themeList.iterator();
        while (it.hasNext()) {
          Theme theme = (Theme) it.next();
          if (mapWrapper.getWorkspace().getGeoset().findLayerByID(
              theme.getName()) == null)
            continue;
          if (!theme.isZoom()) {
            layer.setZoomLayer(false);
            break;
          }
          double themeMax =
              theme.getZoomMax().getScalarValue(LinearUnit.kilometer);
          double themeMin =
              theme.getZoomMin().getScalarValue(LinearUnit.kilometer);

          if ((themeMax > layerMax) || (themeMin < layerMin)) {
            layer.setZoomLayer(false);
            break;
          }
        }
      }
      // Without a thematic theme, the MIN and MAX overrides are dropped and only the layer's own
      // settings remain.
      if (!haveTheme) {
        try {
          themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME_MIN));
        }
        catch (Exception e) {
        }

        try {
          themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME_MAX));
        }
        catch (Exception e) {
        }
      }
    }
    else {
      // A hidden layer that has a thematic theme is switched back on, with the plain transparent
      // override enabled, instead of staying disabled. addTransparentOverride re-added that
      // override above, so the lookup finds it.
      layer.setAutoLabel(false);
      if (haveTheme) {
        Theme theme = themeList.getTheme(TRANSPARENT_OVERRIDE_THEME);
        layer.setEnabled(true);
        theme.setEnabled(true);
      }

      try {
        themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME_MIN));
      }
      catch (Exception e) {
      }

      try {
        themeList.remove(themeList.getTheme(TRANSPARENT_OVERRIDE_THEME_MAX));
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * A layer with more than one visual description, or with any table-layer overrides, becomes an
   * advanced-style layer without the global override. Any other layer is read by a TabLoader,
   * except tile-server tables. Those return before setLayer, so no tableLoaded event is sent for
   * them.
   */
  private void load(TableLayer layerI) throws Exception {
    Table table = getMapWrapper().getWorkspace().getTable(layerI.getName());
    AbstractTableLayer atLayer = (AbstractTableLayer) layerI;
    FeatureLayer mLayer = null;
    boolean isThematicOK = true;

    if ((atLayer.getVisualDescriptions() != null && atLayer
        .getVisualDescriptions().size() > 1)
        || atLayer.getTableLayerOverrides() != null) {
      // create an advanced style layer
      mLayer = createASFeatureLayer(layerI, table);
      atLayer.getTableLayerOverrides();
      isThematicOK = false;
    }
    else {

      try {
        if (table.getMapInfoTable().getType().equalsIgnoreCase("tileserver")) {
          // tile server tables are not loaded here
          return;
        }
      }
      catch (Exception e) {
        // If the table type cannot be read, the error is logged and the table goes on to the
        // TabLoader.
        log.error("", e);
      }

      TabLoader loader = TabLoaderFactory.createTabLoader(table);

      // The new feature layer takes the layer ID string as its name, which later lookups by ID
      // depend on.
      mLayer = loader.load(getMapWrapper().getMapJ(), layerI.getLayerID() + "");

    }
    setLayer(layerI, mLayer, isThematicOK);

    // A grid legend is built only when none of three metadata keys is present and the table is
    // both a RasterTable and a PersistentTable. One build runs for each dependent file ending in
    // ".mig", ignoring case.
    if (getMapWrapper().getWorkspace().getTable(layerI.getName()).getMetadata()
        .get("\\\\Vm\\\\Grid") == null&&
        getMapWrapper().getWorkspace().getTable(layerI.getName()).getMetadata()
        .get("\\Vm\\Grid") == null&&
        getMapWrapper().getWorkspace().getTable(layerI.getName()).getMetadata()
        .get("\\\\Vm\\Grid") == null) {
      if (table instanceof RasterTable) {
        if (table instanceof PersistentTable) {
          File[] files = ((PersistentTable) table).getAllFileDependencies();
          for (File file : files) {
            if (file.getPath().toLowerCase().endsWith(".mig")) {
              createMIGridCartographicLegendObject(layerI, mLayer);
            }
          }
        }
      }
    }

  }

  /**
   * Nothing is built when the layer has no legend. Any failure, including a table info that is not
   * a GridTableInfo, is logged, and the cartographic legend is left unset.
   */
  private void createMIGridCartographicLegendObject(TableLayer layerI,
      FeatureLayer fLayer) {
    try {
      Table table = getMapWrapper().getWorkspace().getTable(layerI.getName());
      if (layerI.getLegend() != null) {
        MIGridLegendBuilder builder =
            new MIGridLegendBuilder(table, layerI.getLegend(),
                (GridTableInfo) fLayer.getTableInfo(), mapWrapper.getLocale());
        builder.build();
        layerI.setCartoLegendObject(builder.getCartographicLegend());
      }
    }
    catch (Exception e) {
      log.error(
          "Unable to build the legend for the Grid MapInfo "
              + layerI.getName(), e);
    }
  }

  /**
   * setZoomRange runs before setOverride, because the global override copies the feature layer's
   * minimum and maximum zoom. The override is skipped for WMS tables and for advanced-style
   * layers. tableLoaded is sent last, after every setting is in place.
   */
  private void setLayer(TableLayer tableLayer, final FeatureLayer mLayer,
      final boolean isThematicOK) throws Exception {
    mLayer.setEnabled(tableLayer.isVisible());
    mLayer.setSelectable(tableLayer.isSelectable());
    setZoomRange(tableLayer, mLayer);
    setLabel(tableLayer, mLayer);

    boolean isWMS =
        (mapWrapper.getWorkspace().getTable(tableLayer.getName()) instanceof WMSTable);
    if (isThematicOK && !isWMS)
      setOverride(mLayer, tableLayer, isThematicOK);

    dispatchTableLoaded(tableLayer);
  }

  private void setZoomRange(TableLayer layerI, FeatureLayer mLayer) {
    // Layers that are not zoom layers keep whatever zoom settings the loader gave the feature
    // layer. For zoom layers, the active flag and both bounds come from the stored range, in that
    // range's unit.
    if (layerI.isZoomLayer()) {
      ZoomRange zoomRange = layerI.getZoomRange();
      mLayer.setZoomLayer(layerI.getZoomRange().isActive());
      mLayer.setMinZoom(new Distance(zoomRange.getMin(), UnitFactory
          .createLinearUnit(zoomRange.getUnit())));
      mLayer.setMaxZoom(new Distance(zoomRange.getMax(), UnitFactory
          .createLinearUnit(zoomRange.getUnit())));
    }
  }

  /**
   * load the layer.label mode in the BaseLabelProperty of the mLayer
   */
  public void setLabel(TableLayer layerI, FeatureLayer mLayer) throws Exception {
    if (layerI.getLabel() != null) {
      try {
        Label label = layerI.getLabel();
        BaseLabelProperties labelProperties =
            setLabelProperties(label, mLayer.getTableInfo());
        // A null result means building the properties failed and was already logged. In that case
        // the feature layer's labels are left untouched.
        if (labelProperties != null) {
          mLayer.setLabelProperties(labelProperties);
          mLayer.setAutoLabel(label.getAuto());
          String layerFolloing = this.mapWrapper.getWorkspace()
              .getProperty(LABEL_FOLLOWING_PATH_PREFIX + layerI.getLayerID());
          // A property value that Boolean.valueOf reads as true switches both the workspace label
          // and the feature layer's labels to follow the line path, not horizontal or parallel
          // text.
          if (layerFolloing != null && Boolean.valueOf(layerFolloing)) {
            log.debug("setting label following path on layer : '"
                + layerI.getName() + "' from DB property.");
            layerI.getLabel().setParallel(false);
            layerI.getLabel().setLabelFollowingPath(true);
            mLayer.getLabelProperties().setLineLabelHorizontal(false);
            mLayer.getLabelProperties().setLabelFollowingPath(true);
          }

          int i = 0;
          // Each label override whose properties can be built becomes an OverrideLabelTheme,
          // appended in order and clamped to this label's zoom range.
          for (LabelOverride ol : label.getOverrides()) {
            OverrideLabelTheme overrideTheme =
                setLabelOverrideProperties(ol.getLabel(), mLayer.getTableInfo(), labelProperties);
            if (overrideTheme != null)
              mLayer.getLabelThemeList().add(overrideTheme);
          }
        }
      }
      catch (Exception e) {
        // Any label failure is logged and the layer still loads without these label settings.
        log.error("layer: " + layerI.getName(), e);
      }
    }
  }


  /**
   * The description comes from the layer's override, or else from the table. If the table's
   * description has no symbol, pen, line or brush, no override is made. Missing parts are filled
   * with defaults. The resulting global override is put at the head of the theme list, and the
   * layer alpha is then applied.
   */
  private void setOverride(FeatureLayer mLayer, TableLayer layerI,
      boolean isThematicOK) throws Exception {
    VisualDescription desc = layerI.getOverrideVisualDescription();
    if (desc == null) {
      VisualDescription descTmp =
          new VisualDescription(getMapWrapper().getWorkspace().getTable(
              layerI.getName()));
      if (descTmp.getSymbol() == null && descTmp.getPen() == null
          && descTmp.getLine() == null && descTmp.getBrush() == null)
        return;

      desc = descTmp;
    }
    int resolution = mapWrapper.getWorkspace().getScreenResolution();
    if (desc.getSymbol() == null)
      desc.setSymbol(Symbol.getDefaultSymbol());
    if (desc.getBrush() == null)
      desc.setBrush(Brush.getDefaultBrush());
    if (desc.getPen() == null)
      desc.setPen(Pen.getDefaultPen());
    if (desc.getLine() == null)
      desc.setLine(Line.getDefaultLine());
    VisualDescriptionRenditionBuilder vdrb =
        new VisualDescriptionRenditionBuilder(resolution, desc);
    Rendition symbolRendition = vdrb.getSymbolRendition();
    Rendition regionRendition = vdrb.getRegionRendition();
    Rendition lineRendition = vdrb.getLineRendition();
    OverrideTheme theme =
        new OverrideTheme(regionRendition, lineRendition, symbolRendition,
            GLOBAL_OVERRIDE_THEME);
    // The override zoom range is copied from the feature layer, which setZoomRange has already set
    // from the same ZoomRange.
    if ((layerI.isZoomLayer()) && (layerI.getZoomRange() != null)) {
      theme.setZoom(true);
      theme.setZoomMin(new Distance(mLayer.getMinZoom()));
      theme.setZoomMax(new Distance(mLayer.getMaxZoom()));
    }
    else {
      theme.setZoom(false);
    }

    String enable_off_overrides =
        mapWrapper.getWorkspace().getProperty(
            "com.obbelio.map.loader.enable_off_overrides");
    // When this property parses as true, a layer whose status is "Off" is rewritten to "Global" on
    // the workspace layer itself, so the override below is enabled.
    if ((enable_off_overrides != null)
        && (layerI.getDisplayStatus().trim().equalsIgnoreCase("Off"))) {
      boolean isOverrideEnable = Boolean.valueOf(enable_off_overrides);
      if (isOverrideEnable) {
        layerI.setDisplayStatus("Global");
      }
    }
    // The override is enabled only for status "Global". The only caller passes isThematicOK as
    // true.
    if (isThematicOK &&
        layerI.getDisplayStatus().trim().equalsIgnoreCase("Global"))
      theme.setEnabled(true);
    else
      theme.setEnabled(false);

    if (mLayer.getThemeList().size() == 0) {
      mLayer.getThemeList().add(theme);
    }
    else {
      mLayer.getThemeList().insert(theme, 0);
    }
    // Alpha on a 0–255 scale becomes 0–1. For example, 128 gives about 0.502 and 0 gives 0. A
    // negative alpha, or a raster table, skips the call.
    if (layerI.getAlpha() >= 0 && !mLayer.getTableInfo().hasRaster()) {
      float alpha = 0f;
      if (layerI.getAlpha() > 0)
        alpha = (new Float(layerI.getAlpha()) / 255f);
      TranslucidityUtils.setAlphaLayer(layerI, mLayer,
          GLOBAL_OVERRIDE_THEME, alpha, false);
    }
  }

  /**
   * Returns null instead of throwing on any failure, including a null label. Callers use that null
   * to skip the label settings.
   */
  private BaseLabelProperties setLabelProperties(Label label, TableInfo tableInfo) {
    BaseLabelProperties labelProperties = new BaseLabelProperties();
    try {
      if (label == null)
        throw new NullPointerException();

      // If the label source is neither an expression nor an existing column, it falls back to the
      // first column, and auto-labelling is turned off. When the table has no columns, no
      // expression is set at all.
      if(!LabelExpressionUtils.isExpressionColumn(label.getWithSQL())&&
          tableInfo.getColumnIndex(label.getWithSQL()) == -1 ) {
        if (tableInfo.getColumnCount() > 0) {
          label.setWith(tableInfo.getColumnName(0));
          labelProperties.setLabelExpression(tableInfo.getColumnName(0));
        }

        label.setAuto(false);
        log.warn("Invalid label column : '" + label.getWithSQL() +
            "' on table " + tableInfo.getName());
      }

      if(LabelExpressionUtils.isExpressionSupportedByMapXTreme(label.getWithSQL()))
        labelProperties.setLabelExpression(LabelExpressionUtils.convertToMapXTremeLabelExpression(label.getWithSQL()));

      labelProperties.setDuplicationAllowed(label.getDuplicate());
      labelProperties.setOverlapAllowed(label.getOverlap());
      labelProperties.setLineLabelHorizontal(!label.getParallel());
      labelProperties.setLabelFollowingPath(label.getLabelFollowingPath());
      labelProperties.setRendition(getLabelRendition(label));

      labelProperties.setMultiLineTextMode(LabelProperties.MULTILINE_TEXT_ON);
      labelProperties.setGeometryCalculationMode(LabelProperties.GEOMETRY_DEFAULT);

      labelProperties.setHorizontalAlignment(MapJUtil
          .getMapJAlignmentInstance(label.getHorizontalAlignment()));
      labelProperties.setVerticalAlignment(MapJUtil
          .getMapJAlignmentInstance(label.getVerticalAlignment()));
      int offsetX = 0;
      int offsetY = 0;
      // The offset pushes the label away from its anchor. For example, an offset of 4 with left
      // and bottom alignment gives (4, -4). With right and top alignment it gives (-4, 4), and
      // centred axes get 0.
      if (label.getHorizontalAlignment().equals(
          LabelProperties.HORIZ_ALIGN_LEFT)) {
        offsetX = label.getOffset();
      }
      else if (label.getHorizontalAlignment().equals(
          LabelProperties.HORIZ_ALIGN_RIGHT)) {
        offsetX = -label.getOffset();
      }
      else {
        offsetX = 0;
      }
      if (label.getVerticalAlignment().equals(
          LabelProperties.VERT_ALIGN_BOTTOM)) {
        offsetY = -label.getOffset();
      }
      else if (label.getVerticalAlignment().equals(
          LabelProperties.VERT_ALIGN_TOP)) {
        offsetY = label.getOffset();
      }
      else {
        offsetY = 0;
      }
      labelProperties.setOffset(new DoublePoint(offsetX, offsetY));

      if (label.getZoomRange() != null) {
        ZoomRange zoomRange = label.getZoomRange();
        labelProperties.setZoom(zoomRange.isActive());
        labelProperties.setZoomMin(new Distance(zoomRange.getMin(),
            UnitFactory.createLinearUnit(zoomRange.getUnit())));
        labelProperties.setZoomMax(new Distance(zoomRange.getMax(),
            UnitFactory.createLinearUnit(zoomRange.getUnit())));
      }
      else {
        labelProperties.setZoom(false);
      }

      // An alpha below 0 leaves labels opaque at 1.0. Otherwise the 0–255 value is scaled, so 255
      // gives 1.0 and 51 gives 0.2.
      float alpha = 1f;
      if (label.getAlpha() >= 0)
        alpha = (new Float(label.getAlpha()) / 255f);
      TranslucidityUtils.setAlphaLabel(labelProperties, null, alpha);
    }
    catch (Exception e) {
      log.error("Error while setting LabelProperties", e);
      return null;
    }
    return labelProperties;
  }

  private Rendition getLabelRendition(Label label) throws Exception {
    // The label font is turned into a rendition at the workspace screen resolution.
    return RenditionUtil.createRendition(label.getFont(), mapWrapper
        .getWorkspace().getScreenResolution());
  }

  public MapWrapper getMapWrapper() {
    return mapWrapper;
  }

  public void setMapWrapper(MapWrapper mapWrapper) {
    this.mapWrapper = mapWrapper;
  }

  // -------- LOADER LISTENER FUNCTIONALITY -------- //
  private Vector loadingListeners = new Vector();

  public void addLoaderListener(LoaderListener listener) {
    loadingListeners.addElement(listener);
  }

  public void dispatchBeginLoading() {
    // There is no handling here: an exception from one listener stops the rest from being notified
    // and goes back to the caller.
    Enumeration e = loadingListeners.elements();
    while (e.hasMoreElements()) {
      ((LoaderListener) e.nextElement()).beginLoading(mapWrapper);
    }
  }

  public void dispatchFinishLoading() {
    Enumeration e = loadingListeners.elements();
    while (e.hasMoreElements()) {
      ((LoaderListener) e.nextElement()).finishLoading(mapWrapper);
    }
  }

  public void dispatchTableLoaded(TableLayer table) {
    Enumeration e = loadingListeners.elements();
    while (e.hasMoreElements()) {
      ((LoaderListener) e.nextElement()).tableLoaded(mapWrapper, table);
    }
  }

  public void dispatchThemeLoaded(ThemeLayer theme) {
    Enumeration e = loadingListeners.elements();
    while (e.hasMoreElements()) {
      ((LoaderListener) e.nextElement()).themeLoaded(mapWrapper, theme);
    }
  }

  public static Rendition createTransparentRendition()
  {
    // Every opacity that a fill, stroke or symbol uses is zero, and parallel and marker arrays are
    // turned off, so a theme with this rendition draws nothing.
    Rendition rr = new RenditionImpl();
    rr.setValue(Rendition.FILL_OPACITY, 0.0F);
    rr.setValue(Rendition.STROKE_OPACITY, 0.0F);
    rr.setValue(Rendition.STROKE_PARALLELARRAY, Rendition.PARALLELARRAY_NONE);
    rr.setValue(Rendition.STROKE_MARKERARRAY, Rendition.MARKERARRAY_NONE);

    rr.setValue(Rendition.STROKE_PARALLELARRAY, Rendition.PARALLELARRAY_NONE);
    rr.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0F);
    rr.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 0.0F);
    return rr;
  }

  /**
   * Replaces each quoted newline literal, a double quote, backslash, n and double quote, with
   * CHR$(13). For example, Name + "\n" + Code becomes Name + CHR$(13) + Code.
   */
  public static String convertToMapInfoProLabelExpression(String expression) {
    return expression.replaceAll("\"\\\\n\"", "CHR\\$\\(13\\)");
  }

  /**
   * @param workspace
   * @throws WorkspaceException if workspace is null or geoset is null
   */
  private void validate(Workspace workspace) throws WorkspaceException {
    if (workspace == null) {
      throw new WorkspaceException("Workspace is null.");
    }
    if (workspace.getGeoset() == null) {
      throw new WorkspaceException("Geoset is null.", workspace.getKey());
    }
  }

  /**
   * Builds an override label theme whose zoom range is kept within the
   * parent label zoom range.
   */
  private OverrideLabelTheme setLabelOverrideProperties(Label override,
      TableInfo tableInfo, BaseLabelProperties parentProperties) {
    BaseLabelProperties overrideProperties =
        setLabelProperties(override, tableInfo);
    if (overrideProperties == null)
      return null;
    OverrideLabelTheme th =
        new OverrideLabelTheme(overrideProperties, "Override Theme");

    // The override's bounds are limited to the parent's bounds. The override value is converted
    // into the parent's unit before the compare. For example, a parent minimum of 2 km and an
    // override minimum of 1 mile (about 1.609 km) gives 2 km. A parent maximum of 50 km and an
    // override of 40 miles (about 64.37 km) gives 50 km. A missing override bound takes the
    // parent's, and a missing parent bound leaves the override bound as it is.
    th.setZoom(overrideProperties.isZoom());
    if (th.isZoom()) {
      Distance min = overrideProperties.getZoomConstraints().getMinZoom();
      Distance minDefault = parentProperties.getZoomConstraints().getMinZoom();

      if (minDefault != null) {
        if (min == null) {
          min = minDefault;
        }
        else {
          LinearUnit minUnit = minDefault.getLinearUnit();
          if (min.getScalarValue(minUnit) < minDefault.getScalarValue()){
            min = minDefault;
          }
        }
      }

      th.setZoomMin(min);

      Distance max = overrideProperties.getZoomConstraints().getMaxZoom();
      Distance maxDefault = parentProperties.getZoomConstraints().getMaxZoom();

      if (maxDefault != null) {
        if (max == null) {
          max = maxDefault;
        }
        else {
          LinearUnit maxUnit = maxDefault.getLinearUnit();
          if (max.getScalarValue(maxUnit) > maxDefault.getScalarValue()) {
            max = maxDefault;
          }
        }
      }
      th.setZoomMax(max);
    }

    return th;
  }

  /**
   * The layer is inserted at position 0, named by the layer ID. Any failure is rethrown as a
   * RuntimeException.
   */
  private FeatureLayer createASFeatureLayer(TableLayer layerI, Table table) {
    FeatureLayer mmLayer = null;
    try {
    // The data provider helper is keyed by the layer ID string. It backs both the table
    // description and the local provider reference that MapJ reads features through.
    AdvancedStyleDataProviderHelper dpHelper =
        new AdvancedStyleDataProviderHelper(mapWrapper, layerI.getLayerID()
            + "");
    AdvancedStyleTableDescHelper tabDesc =
        new AdvancedStyleTableDescHelper(dpHelper);
    LocalDataProviderRef ldpRef = new LocalDataProviderRef(dpHelper);

    mmLayer =
        (FeatureLayer) getMapWrapper().getMapJ().getLayers().insertLayer(
            ldpRef, tabDesc, 0, layerI.getLayerID() + "");
    }catch(Exception ex) { throw new RuntimeException(ex); }

    return mmLayer;

  }

}
