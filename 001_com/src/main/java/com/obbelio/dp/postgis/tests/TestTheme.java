/*
 * Builds a map from a PostGIS query, adds a ranged colour theme and a pie-chart analysis layer,
 * then draws it once into an AWT window. setUp1 fills the shared mapJ and layer fields.
 * addRangedTheme, addPieTheme and renderMap all read those fields, so they only work after setUp1
 * has created the layer.
 */
package com.obbelio.dp.postgis.tests;

import com.obbelio.dp.postgis.PostGISDataProviderHelper;
import com.obbelio.dp.postgis.PostGISTableDescHelper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;
import com.zalberio.dp.util.Bucketer;
import com.zalberio.dp.util.LinearRenditionSpreader;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.AnalysisLayer;
import com.zalberio.mapj.AnalysisLayerType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.PieChartProperties;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.ThemeList;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestTheme {

    private static Log log = LogFactory.getLog(TestTheme.class);

    /**
     * Set by setUp1. Both theme methods dereference it, so they must run after it is assigned.
     */
    FeatureLayer layer = null;

    MapJ mapJ = null;

    /**
     * System.exit is needed because opening a Frame starts the AWT event thread, which would
     * otherwise keep the JVM running after setUp1 returns.
     */
    public static void main(String[] args) throws Exception {
        TestTheme inMap = new TestTheme();
        inMap.setUp1();
        System.exit(0);
    }

    private void setUp1() throws Exception {
        System.out.println("enter setUp...");
        String driver = "org.postgresql.Driver";
        String url = "jdbc:postgresql://db-one.example:5432/test_mxj";
        String user = "postgres";
        String pwd = "<password>";
        mapJ = new MapJ();
        // Names the column that uniquely identifies each row returned by the query below.
        String[] pks = {"province_name"};
        String query =
            "select * from \"can_nad27_region\" where province not in ('NT')";
        // Rows come from the query rather than a table name, with geometry read from the "geom"
        // column and no per-row rendition columns.
        TableDescHelper tdh = new PostGISTableDescHelper(query, pks, "geom", "",
                RenditionType.none, "",
                RenditionType.none,
                CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 66"));
        DataProviderHelper dph =
            new PostGISDataProviderHelper(url, user, pwd, driver);
        DataProviderRef dpr = new LocalDataProviderRef(dph);
        // The cast assumes that a table description with a geometry column yields a FeatureLayer.
        // The layer goes in at index 0 under the name "GIS_Layer".
        layer =
            (FeatureLayer)mapJ.getLayers().insertLayer(dpr, tdh, 0, "GIS_Layer");
        TableInfo tableInfo = layer.getTableInfo();
        tableInfo.getColumnType(0);
        tableInfo.getPrimaryKeyInfo();
        DoubleRect bounds = new DoubleRect(-143.0, 40.0, -50.0, 80.0);
        // Display and numeric systems both come from the table, so the bounds set below are read
        // in the same system as the layer's data.
        CoordSys coordSys = tableInfo.getCoordSys();
        log.trace("tableInfo.getCoordSys()="
                + tableInfo.getCoordSys().toMapBasicString());
        mapJ.setDisplayCoordSys(coordSys);
        mapJ.setNumericCoordSys(coordSys);
        mapJ.setBounds(bounds);
        mapJ.setDeviceBounds(new DoubleRect(800, 800, 0, 0));
        layer.setEnabled(true);
        addRangedTheme();
        addPieTheme();
        renderMap();
        log.trace("------ End test 1 ------");
    }

    private void addRangedTheme() throws Exception {
        // Ranged theme part
        Rendition yellow = new RenditionImpl();
        Rendition white = new RenditionImpl();

        // get the column ranges, build the break types from that
        String colName = "pop_1990";
        ColumnStatistics colStats = layer.fetchColumnStatistics(colName);
        int numBreaks = 7;
        // Seven breaks are derived from the statistics of pop_1990, giving one range per colour
        // produced below.
        List rBreaks = Bucketer.computeDistribution(numBreaks, colStats, 0);

        // spread some colors between the breaks
        yellow.setValue(Rendition.FILL, Color.yellow);
        white.setValue(Rendition.FILL, Color.white);
        // numBreaks is passed here as well, so the seven fills running from yellow to white pair
        // one-to-one with the seven breaks.
        List rends = LinearRenditionSpreader.spread(numBreaks, yellow, white);

        // create and add the theme
        RangedTheme rTheme = new RangedTheme(colName, rBreaks, rends, // drawed
                // style
                "Pop_1990"); // legend text
        rTheme.setEnabled(true);
        // The theme only takes effect once it is added to the layer's own theme list.
        ThemeList tList = layer.getThemeList();
        tList.add(rTheme);
    }

    private void addPieTheme() throws Exception {
        // create a pie theme
        // first add the columns you want to represent
        List cols = new ArrayList(3);
        cols.add("pop_fem_90");
        cols.add("pop_male_90");
        cols.add("pop_male_94");

        // set the analysis properties
        AnalysisTableDescHelper atdh =
            new AnalysisTableDescHelper(layer.getTableDescHelper(), cols,
                    AnalysisLayerType.PIE_CHART);
        // Uses the same data provider reference as the feature layer, so both layers read from one
        // connection setup.
        AnalysisLayer analysis =
            (AnalysisLayer)mapJ.getLayers().insertLayer(
                    layer.getDataProviderRef(), atdh, 0,
                    "World Population Analysis");
        PieChartProperties pcp =
            (PieChartProperties)analysis.getAnalysisProperties();
        List wedgeStyles = new ArrayList(3);
        Rendition red = new RenditionImpl();
        red.setValue(Rendition.FILL, Color.red);
        wedgeStyles.add(red);
        Rendition yellow = new RenditionImpl();
        yellow.setValue(Rendition.FILL, Color.yellow);
        wedgeStyles.add(yellow);
        Rendition orange = new RenditionImpl();
        orange.setValue(Rendition.FILL, Color.orange);
        wedgeStyles.add(orange);
        // The list holds three fills: red, yellow, orange.
        pcp.setSectionFillStyles(wedgeStyles);
        Rendition lineStyle = new RenditionImpl();
        lineStyle.setValue(Rendition.STROKE_WIDTH, 1);
        pcp.setLineStyle(lineStyle);
        // Wedges start at angle 0 and are laid out counter-clockwise.
        pcp.setStartAngle(0.0f);
        pcp.setDrawnClockwise(false);
    }

    /**
     * Returns the column names in column-index order, logging each one at trace level.
     */
    private List buildListColumn(TableInfo ti) throws Exception {
        List list = new LinkedList();
        int count = ti.getColumnCount();
        for (int i = 0; i < count; i++) {
            log.trace("column[" + i + "] = " + ti.getColumnName(i));
            list.add(ti.getColumnName(i));
        }
        return list;
    }

    private void renderMap() throws Exception {
        Frame frame = new Frame("Test");
        frame.setVisible(true);
        frame.resize(800, 800);
        LocalRenderer renderer = new LocalRenderer();
        // getGraphics is called only after setVisible, because an AWT component that is not yet
        // displayable returns null here.
        Graphics2D graphic = (Graphics2D)frame.getGraphics();
        graphic.setBackground(Color.black);
        renderer.setGraphics(graphic);
        // The timing covers only mapJ.render, not window creation.
        long time = System.currentTimeMillis();
        mapJ.render(renderer);
        log.info("renderMap.time=" + (System.currentTimeMillis() - time));
        // The drawing stays on screen for two seconds, then the graphics context and window are
        // released before main exits.
        Thread.sleep(2000);
        graphic.dispose();
        frame.dispose();
    }
}
