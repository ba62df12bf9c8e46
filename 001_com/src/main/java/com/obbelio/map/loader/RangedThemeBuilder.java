/*
 * Builds a ranged theme, which styles features by the value range their theme column falls in, on
 * a map feature layer, together with a matching cartographic legend. setLayer reads every value of
 * the theme column from the parent layer and hands them, with the configured range elements, to a
 * BreaksBuilder. It turns each break style into a rendition and inserts the theme at the front of
 * the layer's theme list. It then calls createLegendImage, which scans the features again to count
 * values per range and emits one legend row per non-empty range plus one row for values outside
 * every range. buildRangeRendition merges the "use" and per-range visual descriptions according to
 * the apply and use settings, and both the theme and the legend rely on it.
 */
package com.obbelio.map.loader;

import com.obbelio.map.loader.ranged.BreakStyle;
import com.obbelio.map.loader.ranged.BreaksBuilder;
import com.obbelio.map.loader.ranged.FeatureSetAttributeIterator;
import com.obbelio.map.loader.ranged.RangeStyle;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.LegendUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.TranslucidityUtils;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ConversionException;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Distance;
import com.zalberio.unit.UnitFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * adds a <code>RangedTheme</code> to a <code>MapJ</code>
 */
public class RangedThemeBuilder extends ThematicBuilder {
  private static Log log = LogFactory.getLog(RangedThemeBuilder.class);
  /** The RangedTheme to build. */
  private RangedTheme ranged = null;
  /** The Locale Bundle. */
  private ResourceBundle rb = null;
  /** The geometry of the features. */
  private int geometry = -1;
  
  //*************************************************************************************************************************************
  //							CONSTRUCTOR
  //*************************************************************************************************************************************
  
  public RangedThemeBuilder(final MapWrapper mapWrapper, final RangedTheme ranged, final int geometry) {
    super(mapWrapper);
    this.ranged = ranged;
    this.geometry = geometry;
  }
  
  
  /**
   * Uses the theme's own default description when it has one, otherwise hands the builder a clone
   * of VisualDescription.DEFAULT rather than the shared instance.
   */
  Rendition getDefaultRendition() throws Exception {
    if (ranged.getDefaultVisualDescription() != null)
      return new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), ranged.getDefaultVisualDescription()).getRendition();
    return new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), (VisualDescription) VisualDescription.DEFAULT.clone()).getRendition();
    
  }
  
  /**
   * Leaves geometry at -1, so setLayer looks the geometry type up from the workspace table.
   */
  public RangedThemeBuilder(MapWrapper mapWrapper, RangedTheme ranged) {
    super(mapWrapper);
    this.ranged = ranged;
  }
  
  
  /******************************************************************************************************
   * Adds the ranged theme to its parent layer and builds its legend.
   *****************************************************************************************************/
  
  protected void setLayer() throws Exception {
    MapJ mapJ = mapWrapper.getMapJ();
    // Themes are keyed by this theme's layer ID converted to a string. If the parent layer already
    // holds that key, the method returns at once, so a second call adds no duplicate theme.
    if (((FeatureLayer) (mapJ.getLayers().get(this.ranged.getParent().getLayerID() + ""))).getThemeList().getTheme(this.ranged.getLayerID() + "") != null)
      return;
    FeatureLayer layer = (FeatureLayer) (mapJ.getLayers().get(this.ranged.getParent().getLayerID() + ""));
    
    // -1 marks the geometry as unknown. It must be resolved here because both the theme renditions
    // and the legend rows depend on it.
    if (geometry == -1)
      geometry = MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(this.ranged.getParent().getName()), layer);
    
    
    //    Search all features to read the theme column values.
    QueryParams qp = new QueryParams(SearchType.mbr, false, false, false, false, false);
    
    
    // Only the theme column is requested, since nothing else is read from these features.
    FeatureSet featureSet = layer.searchAll(Arrays.asList(new String[] {ranged.getThemeColumn() }), qp);
    
    TableInfo fti = featureSet.getTableInfo();
    int columnType = fti.getColumnType(fti.getColumnIndex(ranged.getThemeColumn()));
    final BreaksBuilder breaksBuilder = new BreaksBuilder();
    try {
      
      // The iterator is consumed inside the try, so the feature set is disposed even when build
      // throws.
      Iterator it = new FeatureSetAttributeIterator(featureSet, fti.getColumnIndex(this.ranged.getThemeColumn()));
      breaksBuilder.build(this.ranged.getRanges().getRangeElements(), it, columnType, ranged.getNoZero());
      
    } finally {
      
      featureSet.dispose();
    }
    // The loop below adds exactly one rendition per break style, in style order, and that list is
    // passed beside breaks to the RangedTheme.
    final List breaks = breaksBuilder.getBreaks();
    final List styles = breaksBuilder.getBreakStyles();
    final List renditions = new ArrayList();
    
    for (final Iterator it = styles.iterator(); it.hasNext();) {
      final BreakStyle breakStyle = (BreakStyle) it.next();
      
      // type 1: use the default rendition
      if (breakStyle.getType() == BreakStyle.DEFAULT_TYPE)
        renditions.add(getDefaultRendition());
      
      else {
        // type 2: use an empty rendition
        if (breakStyle.getType() == BreakStyle.TRANSPARENT_TYPE)
          renditions.add(new RenditionImpl());
        
        else {
          // Any style that is neither default nor transparent is cast to RangeStyle, and its range
          // element's visual description drives the rendition.
          final Rendition rend = this.buildRangeRendition(mapWrapper.getWorkspace().getScreenResolution(), this.ranged.getUseVisualDescription(), ((RangeStyle) breakStyle).getRangeElement().getVisualDescription(), this.ranged.getUse(), this.ranged.getApply(), geometry);
          
          // A negative alpha leaves opacity untouched. Zero gives full transparency, and a
          // positive value is scaled from 0..255 to 0..1, e.g. 128 gives 128/255 ≈ 0.502.
          if (this.ranged.getAlpha() >= 0) {
            float alpha = 0;
            
            if (this.ranged.getAlpha() > 0)
              alpha = new Float(this.ranged.getAlpha()).floatValue() / 255f;
            
            TranslucidityUtils.setRangedIndividualAlphaToRendition(rend, alpha, false);
          }
          renditions.add(rend);
        }
        
      }
    }
    
    // The theme ID is the same string that the duplicate check above looks for.
    com.zalberio.theme.RangedTheme rTheme = new com.zalberio.theme.RangedTheme(this.ranged.getThemeColumn(), breaks, renditions, this.ranged.getLayerID() + "");
    if (this.ranged.isZoomLayer()) {
      rTheme.setZoom(true);
      rTheme.setZoomMin(new Distance(this.ranged.getZoomRange().getMin(), UnitFactory.createLinearUnit(this.ranged.getZoomRange().getUnit())));
      rTheme.setZoomMax(new Distance(this.ranged.getZoomRange().getMax(), UnitFactory.createLinearUnit(this.ranged.getZoomRange().getUnit())));
    } else
      rTheme.setZoom(false);
    // When the list already holds themes, insert at index 0 puts this theme first; an empty list
    // takes a plain add.
    if (layer.getThemeList().size() == 0)
      layer.getThemeList().add(rTheme);
    else {
      layer.getThemeList().insert(rTheme, 0);
    }
    rTheme.setEnabled(this.ranged.isVisible());
    // Stores the created theme on the model object so later code can reach it.
    this.ranged.setTheme(rTheme);
    
    
    // Runs after the theme is inserted and geometry is resolved, because the legend renditions use
    // the geometry.
    this.ranged.setCartoLegendObject(createLegendImage());
    
  }
  
  
  
  public CartographicLegend createLegendImage() throws Exception {
    // The bundle is kept in the rb field because assignRanges reads it, so assignRanges is only
    // valid after this line has run.
    rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", mapWrapper.getLocale());
    
    int color = 0;
    String legendTitle = "";
    MapJ mapJ = mapWrapper.getMapJ();
    String tableLayerID = "" + this.ranged.getParent().getLayerID();
    FeatureLayer layer = (FeatureLayer) (mapJ.getLayers().get(tableLayerID));
    FeatureSet featureSet = null;
    RangeElement[] range = this.ranged.getRanges().getRangeElements();
    // There is one counter per range plus a final slot for values that fall in no range.
    int[] nbrRange = new int[range.length + 1];
    for (int j = 0; j <= range.length; j++)
      nbrRange[j] = 0;
    for (int j = 0; j < range.length; j++)
      range[j].setBinUpperBound(range[j].getMinimalValue());
    Vector tempVector = new Vector();
    try {
      int index = 0;
      
      tempVector.add(this.ranged.getThemeColumn());
      
      QueryParams qp = new QueryParams(QueryParams.EMPTY_PARAMS);
      qp.setSearchType(SearchType.mbr);
      featureSet = layer.searchAll(tempVector, qp);
      index = featureSet.getTableInfo().getColumnIndex(this.ranged.getThemeColumn());
      
      Feature feature = featureSet.getNextFeature();
      int extra = 0;
      while (feature != null) {
        boolean c = false;
        double value = 0;
        // A value that cannot be read as a double is logged at debug level and treated as 0.
        try {
          Attribute attribute = feature.getAttribute(index);
          value = attribute.getDouble();
        } catch (Exception ex) {
          log.debug(ex);
        }
        int k = 0;
        for (k = 0; k < range.length; k++) {
          // A value matches range k when min <= value < max, and the last range also takes a value
          // equal to its max. With ranges [0,10) and [10,20), 10 and 20 both count in the second
          // range and 25 counts in none. Overlapping ranges each count the same value.
          if ((isInRange(range[k], value, extra)) || ((k == range.length - 1) && (value == range[k].getMaximalValue()))) {
            nbrRange[k]++;
            c = true;
            // Only values strictly below the range maximum raise the bin upper bound.
            if ((value > range[k].getBinUpperBound()) && (value < range[k].getMaximalValue()))
              range[k].setBinUpperBound(value);
            if (value > this.ranged.getMaxValue())
              this.ranged.setMaxValue(value);
          }
          extra = 0;
        }
        // A value that matched no range goes into the extra slot, unless it is 0 and noZero is
        // set, in which case it is not counted at all.
        if (!c)
          if ((value != 0) || (!this.ranged.getNoZero()))
            nbrRange[range.length]++;
        feature = featureSet.getNextFeature();
      }
      
    }
    
    catch (ConversionException ce) {
      throw new com.zalberio.dp.ConversionException();
    }
    finally {
      try {
        // Exceptions here are swallowed, including the case where searchAll failed and featureSet
        // is still null, so they do not hide an error from the scan.
        featureSet.dispose();
      } catch (Exception e) {
      }
    }
    
    // LE[0] serves the out-of-range row and the legend geometry, and LE[i + 1] belongs to range i,
    // so the array needs range.length + 1 entries.
    LegendElement[] LE = this.ranged.getLegend().getLegendElements();
    String title = LegendUtils.getCartoLegendTitleForMapJ(getLegendName(this.ranged, mapWrapper.getLocale(), mapWrapper.getWorkspace()), this.ranged.getLegend());
    
    CartographicLegend cartoLegend = new CartographicLegend(title, this.getLegendGeometry(LE[0].getVisualDescription(), this.ranged.getUseVisualDescription()));
    cartoLegend.setMaximumSize(new Dimension(116, 20000));
    cartoLegend.setTitleFont(this.ranged.getLegend().getTitleFont());
    cartoLegend.setLegendKeyFont(this.ranged.getLegend().getRangesFont());
    // When ascending is off, rows are added from the last range down to the first.
    if (!this.ranged.getLegend().getAscending()) {
      for (int i = range.length - 1; i >= 0; i--)
        this.assignRanges(cartoLegend, LE, range, nbrRange, i);
    } else
      for (int i = 0; i < range.length; i++)
        this.assignRanges(cartoLegend, LE, range, nbrRange, i);
    
    // The out-of-range row appears only when at least one value was counted there. With counts
    // enabled and 3 such values, its label ends in " (3)".
    if (nbrRange[range.length] != 0) {
      String description;
      if (LE[0].getOverrideName() != null)
        description = LE[0].getOverrideName();
      else
        description = rb.getString("legend.element.default");
      if (this.ranged.getLegend().getCount())
        description += " (" + nbrRange[nbrRange.length - 1] + ")";
      VisualDescription defaultVD = this.ranged.getDefaultVisualDescription();
      if (defaultVD == null)
        defaultVD = (VisualDescription) VisualDescription.DEFAULT.clone();
      // A default description with a brush yields a solid fill of that colour at full opacity.
      // Otherwise the default description serves as both the use and the range description.
      if (defaultVD.getBrush() != null) {
        color = defaultVD.getBrush().getColor();
        
        Rendition rend = new RenditionImpl();
        rend.setValue(Rendition.FILL, new Color(color));
        rend.setValue(Rendition.FILL_OPACITY, new Float(1f));
        cartoLegend.addRow(rend, description);
      } else {
        Rendition rangeRendition = this.buildRangeRendition(mapWrapper.getWorkspace().getScreenResolution(), defaultVD, defaultVD, this.ranged.getUse(), this.ranged.getApply(), geometry);
        
        if (geometry == Geometry.TYPE_POINT)
          rangeRendition.merge(RenditionFactory.createFromMapBasic("symbol(40,0,1)"), false);
        
        
        cartoLegend.addRow(rangeRendition, description);
      }
    }
    LegendUtils.fixLegendForHeadlessSupport(cartoLegend);
    return cartoLegend;
  }
  
  /**
   * The interval is half-open, [min, max + add). With min 10, max 20 and add 0, 10 and 19.99 are
   * in and 20 is out.
   */
  private boolean isInRange(RangeElement range, double value, int add) throws Exception {
    if ((value >= range.getMinimalValue()) && (value < (range.getMaximalValue() + add)))
      return true;
    return false;
  }
  
  /**
   * Ranges whose count is zero get no row. The label comes from the LE[i + 1] override, or else
   * from the "legend.element.to" pattern filled with the locale-formatted minimum and maximum, so
   * 1000 becomes "1,000" in an English locale.
   */
  private void assignRanges(CartographicLegend cartoLegend, LegendElement[] LE, RangeElement[] range, int[] nbrRange, int i) throws Exception {
    String description;
    NumberFormat nFormat = NumberFormat.getInstance(mapWrapper.getLocale());
    int color = 0;
    if (nbrRange[i] != 0) {
      if (LE[i + 1].getOverrideName() != null)
        description = LE[i + 1].getOverrideName();
      else {
        description = java.text.MessageFormat.format(rb.getString("legend.element.to"), nFormat.format(range[i].getMinimalValue()), nFormat.format(range[i].getMaximalValue()));
      }
      if (this.ranged.getLegend().getCount())
        description += " (" + nbrRange[i] + ")";
      
      Rendition rangeRendition = this.buildRangeRendition(mapWrapper.getWorkspace().getScreenResolution(), this.ranged.getUseVisualDescription(), range[i].getVisualDescription(), this.ranged.getUse(), this.ranged.getApply(), geometry);
      
      // For point layers a MapBasic symbol is merged into the row's rendition.
      if (geometry == Geometry.TYPE_POINT)
        rangeRendition.merge(RenditionFactory.createFromMapBasic("symbol(40,0,1)"), false);
      
      cartoLegend.addRow(rangeRendition, description);
      
    }
  }
  
  /*****************************************************************************************************
   * This method returns the name used for the legend.
   *****************************************************************************************************/
 
  public static String getLegendName(ThemeLayer theme, Locale locale, Workspace workspace) {
    // use alias where possible
    String layerAlias = ToolConfig.getAlias(theme.getParent().getLayerID(), workspace);
    // Aliases come from ToolConfig. When none is set, the parent layer's name and the raw column
    // name are used, and they fill {0} and {1} of the "legend.prefix.rangedTheme" pattern.
    String columnAlias = ToolConfig.getAlias(theme.getThemeColumn(), theme.getParent().getLayerID(), workspace);
    String layerName = layerAlias != null ? layerAlias : theme.getParent().getName();
    String columnName = columnAlias != null ? columnAlias : theme.getThemeColumn();
    
    // create legend title
    ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", locale);
    MessageFormat mf = new MessageFormat(rb.getString("legend.prefix.rangedTheme"));
    Object[] testArgs = {layerName,columnName};
    
    return (mf.format(testArgs));
  }
  
  private int getLegendGeometry(VisualDescription rangeVD, VisualDescription useVD) {
    // A null apply or "all" takes the geometry of the use description, and "color" always yields
    // region. "size" yields the use description's geometry but rejects region, and any other apply
    // value throws. Unlike buildRangeRendition, apply is not trimmed here.
    if ((this.ranged.getApply() == null) || (this.ranged.getApply().equalsIgnoreCase("all")))
      return this.getGeometryType(useVD);
    else if (this.ranged.getApply().equalsIgnoreCase("color"))
      return Geometry.TYPE_REGION;
    else if (this.ranged.getApply().equalsIgnoreCase("size")) {
      int g = this.getGeometryType(useVD);
      if (g == Geometry.TYPE_REGION)
        throw new RuntimeException(" Apply size on Region... ");
      return g;
    } else
      throw new RuntimeException(" Bizzard ");
  }
  
  // 1 = point, 2 = line, 3 = region
  private int getGeometryType(VisualDescription vd) {
    // Line is tested before symbol and symbol before brush, so a description with both a line and
    // a brush counts as a line. A description with none of the three throws.
    if (vd.getLine() != null)
      return Geometry.TYPE_LINE;
    else if (vd.getSymbol() != null)
      return Geometry.TYPE_POINT;
    else if (vd.getBrush() != null)
      return Geometry.TYPE_REGION;
    else
      throw new RuntimeException("Geometry not defined.");
  }
  
  private Rendition buildRangeRendition(int resolution, VisualDescription useVisualDescription, VisualDescription rangeVisualDescription, String use, String apply, int geometry) throws Exception {
    // The base rendition starts fully opaque for stroke, symbol background, symbol foreground and
    // fill.
    Rendition useRend = new RenditionImpl();
    useRend.setValue(Rendition.STROKE_OPACITY, 1f);
    useRend.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1f);
    useRend.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1f);
    useRend.setValue(Rendition.FILL_OPACITY, 1f);
    // With a use description and an apply value, "all" merges the range rendition over the use
    // rendition. "color" or "size" adjusts the base rendition from the range description.
    if ((useVisualDescription != null) && (apply != null)) {
      if (apply.trim().equalsIgnoreCase("all")) {
        Rendition rangeRend = new VisualDescriptionRenditionBuilder(resolution, rangeVisualDescription).getRendition();
        useRend = new VisualDescriptionRenditionBuilder(resolution, useVisualDescription).getRendition();
        useRend.merge(rangeRend, false);
      } else if (apply.trim().equalsIgnoreCase("color")) {
        useRend = this.modifyRenditionColor(useRend, rangeVisualDescription, geometry);
      } else if (apply.trim().equalsIgnoreCase("size")) {
        useRend = this.modifyRenditionSize(useRend, rangeVisualDescription, resolution, geometry);
      }
      
    }
    // For a null apply or "all", the use setting decides the result. "size" or "color" adjusts
    // useRend, and anything else returns a rendition built from the range description alone,
    // discarding useRend. Any other apply value returns useRend as prepared above.
    if ((apply == null) || (apply.trim().equalsIgnoreCase("all"))) {
      if ((use != null) && (use.trim().equalsIgnoreCase("size")))
        return this.modifyRenditionSize(useRend, rangeVisualDescription, resolution, geometry);
      else if ((use != null) && (use.trim().equalsIgnoreCase("color")))
        return this.modifyRenditionColor(useRend, rangeVisualDescription, geometry);
      else
        return new VisualDescriptionRenditionBuilder(resolution, rangeVisualDescription).getRendition();
    } else
      return useRend;
    
  }
  
  
}
