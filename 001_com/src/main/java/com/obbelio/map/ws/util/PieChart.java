/*
 * Builds a pie-chart display for one layer of a stored map, in one of two ways chosen by the
 * caller. The constructor fixes the layer ID, the columns whose values become wedges, and the
 * title; each public method then looks up the map by key and works from that state. createPieChart
 * inserts an analysis layer into the map's layer list and styles its wedges. addPieChartTheme
 * attaches a theme object to the workspace layer, sizes it with getMaxSum and passes it to an
 * insert command. Each method returns the name of what it created.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.themes.ThemeUtils;
import com.obbelio.map.tools.themes.server.ColorFactory;
import com.obbelio.map.tools.themes.server.InsertNewThemeCommand;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.AnalysisLayer;
import com.zalberio.mapj.AnalysisLayerType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.PieChartProperties;
import com.zalberio.util.RoundOff;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * PieChart
 * 
 * @see com.zalberio.mapj.AnalysisLayerType
 * 
 */
public class PieChart {

  private static final Log log = LogFactory.getLog(PieChart.class);

  private String layerId;

  private String title;

  private List<String> columnNames;

  /**
   * The list is stored by reference, so later changes by the caller show up in the chart; its
   * order sets the order of wedges, brushes and legend entries.
   */
  public PieChart(String layerId, List columnNames, String title) {
    this.layerId = layerId;
    this.title = title;
    this.columnNames = columnNames;
  }
  
  /**
   * Builds a pie-chart analysis layer over the feature layer named by layerId and returns the new
   * layer's name. An unknown map key throws before any layer is touched. Exceptions inside the try
   * are logged and rethrown.
   */
  public String createPieChart(String mapInstanceKey) throws Exception {

    AnalysisLayer analysis = null;

    MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

    if (mapWrapper == null) {
      throw new RuntimeException("mapInstanceKey invalid");
    }

    MapJ mapJ = mapWrapper.getMapJ();

    try {
      log.info("Building pie chart for table \'" + layerId + "\' using "
          + columnNames.size() + " column(s).");

      log.info("# of layers in mapJ: " + mapJ.getLayers().size());
      FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(layerId);

      TableDescHelper tableDescHelper = new AnalysisTableDescHelper(layer
          .getTableDescHelper(), columnNames,
          AnalysisLayerType.PIE_CHART
      );

      // The new layer uses the source layer's data provider reference with the analysis table
      // description, and is inserted at index 0 of the layer list under the given title.
      analysis = (AnalysisLayer) mapJ.getLayers().insertLayer(
          layer.getDataProviderRef(), tableDescHelper, 0,
          title
      );
      log.info("Inserted analysis layer.");

      PieChartProperties pcp = (PieChartProperties) analysis
          .getAnalysisProperties();
      List wedgeStyles = new ArrayList(columnNames.size());

      int index = 0;
      // Each column takes the palette color at its own position, e.g. three columns take
      // colors[0], colors[1] and colors[2]; index is incremented after the read, so the log
      // numbers wedges from 1.
      for (String name : columnNames) {
        int[] colors = new ColorFactory().createGeneralColorArray(columnNames
            .size());
        Rendition rendition = new RenditionImpl();
        int colorValue = colors[index++];
        log.info("Wedge # " + index + " color: " + colorValue);
        Color color = new Color(colorValue);
        rendition.setValue(Rendition.FILL, color);
        wedgeStyles.add(rendition);
      }

      // Wedge styles must line up one to one with columnNames, since both are built in the same
      // order.
      pcp.setSectionFillStyles(wedgeStyles);
      Rendition lineStyle = new RenditionImpl();
      lineStyle.setValue(Rendition.STROKE_WIDTH, 1);
      pcp.setLineStyle(lineStyle);
      pcp.setStartAngle(0f);
      pcp.setDrawnClockwise(false);
      log.info("Done setting wedges rendition.");
    } catch (Exception e) {
      log.error("Error creating PieChart \'" + title + "\' for table " + layerId, e);
      throw e;
    }
    
    // Reached only when the try block finished, so analysis has been assigned here.
    return analysis.getName();
  }
  
  public String addPieChartTheme(String mapInstanceKey) throws Exception {

    MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

    if (mapWrapper == null) {
      throw new RuntimeException("mapInstanceKey invalid");
    }

    MapJ mapJ = mapWrapper.getMapJ();

    PieChartTheme pct = new PieChartTheme();
    try {
      log.info("Adding pie chart for table \'" + layerId + "\' using "
              + columnNames.size() + " column(s).");
      // This is the same lookup ThematicUtils.getParent does; the layer becomes the theme's
      // parent, and getMaxSum later reads its layer ID to find the matching FeatureLayer.
      LayerInterface spatialLayer = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerId);
      log.info("Got layer: " + spatialLayer.getName());
      pct.setParent(spatialLayer);
      pct.setBorderPen(Pen.getDefaultPen());
      pct.setPosition("Center Center");
      pct.setEditable(true);
      pct.setVisible(true);
      pct.setVarySizeBy("SQRT");
      pct.setMaxSize(1.0);
      pct.setMaxSizeUnits("cm");

      Legend legend = new Legend();
      legend.setCount(false);
      legend.setAscending(true);
      legend.setShades(false);
      legend.setLines(false);
      legend.setSymbols(true);
      legend.setTitle(title);
      // The legend starts with a "default" element and the loop adds one per column, so n columns
      // give n+1 entries.
      legend.addLegendElement(new LegendElement("default",false,false));
      pct.setLegend(legend);

      int nbTotalValue = columnNames.size();
      ColorFactory colorFactory = new ColorFactory();
      int[] colors = colorFactory.createGeneralColorArray(nbTotalValue);

      for (int i = 0; i < columnNames.size(); i++) {
        String name = columnNames.get(i);
        pct.addThemeColumn(name);
        // Pattern 2 and background 16777215 (0xffffff) are the same values
        // ThematicUtils.createBrush uses; only the foreground color changes per column.
        pct.addStyleBrush(new Brush(2, colors[i], 16777215));
        new ToolConfig();
        // The legend label is the workspace alias when it is non-empty, otherwise the raw column
        // name.
        String alias = ToolConfig.getAlias(name, pct.getParent().getLayerID(), mapWrapper.getWorkspace());
        pct.getLegend().addLegendElement(new LegendElement((alias!=null && alias.length()>0)?alias:name, true, false));
      }

      pct.setHalf(false);
      pct.setAngle(180);
      pct.setCounter(true);
      pct.setFixedSize(false);
      double max = getMaxSum(mapWrapper, pct);
      pct.setAtValue(max);

      InsertNewThemeCommand insertCmd = new InsertNewThemeCommand();
      insertCmd.setTheme(pct);
      insertCmd.setMapWrapper(mapWrapper);
      insertCmd.setLayerID(layerId);
      // The theme is inserted only after every setting is in place; an exception skips
      // incModifCount, so the count rises only on success.
      insertCmd.execute();
      mapWrapper.incModifCount();

    } catch (Exception e) {
      log.error("Unable to load thematic: ", e);
      throw e;
    }
    return pct.getName();
  }

  /**
   * Sums each theme column's maximum, then rounds the sum up. Example: maxima 120 and 80 give 200,
   * which RoundOff then rounds up by the unit ThemeUtils.getSymbolThemeRoundByValue returns for
   * 200.
   */
  private double getMaxSum(MapWrapper mapWrapper, ThemeLayer theme) throws Exception {
    FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(theme.getParent().getLayerID() + "");
    double max = 0;
    Enumeration columns = theme.getThemeColumns();
    while (columns.hasMoreElements()) {
      String colname = (String) columns.nextElement();
      double v = 0;

      try {

        // Any exception from the layer's column statistics switches to a full scan of the column.
        v = layer.fetchColumnStatistics(colname).getMax().getDouble();
      } catch (Exception e) {
        // Statistics unavailable: scan all features for the column maximum
        FeatureSet fs = null;
        v = Double.MIN_VALUE;
        // The search requests only this column, so attribute 0 is its value; the finally block
        // disposes the set even if reading fails.
        fs = layer.searchAll(Arrays.asList(new String[]{colname}),
              QueryParams.EMPTY_PARAMS);
        Feature feature;
        try {
          while ((feature = fs.getNextFeature()) != null) {
            double colValue = feature.getAttribute(0).getDouble();
            if (colValue > v) {
              v = colValue;
            }
          }
        } finally {
          fs.dispose();
        }
      }

      // Summing per-column maxima yields a value no smaller than any single feature's total across
      // these columns.
      max += v;

    }

    return new RoundOff(new Attribute(ThemeUtils.getSymbolThemeRoundByValue(max))).roundUp(new Attribute(max)).getDouble();
  }

}
