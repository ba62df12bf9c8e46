/*
 * Connects a map to a PostGIS table through a JDBC data provider, walks every feature of the
 * resulting layer, then draws the map once into an 800 by 800 AWT window. Each setUp method builds
 * a fresh MapJ into the mapJ field and a layer into the layer field, sets coordinate systems and
 * the view, then calls layerFeature and renderMap. renderMap reads that shared mapJ, so it can
 * only run after a setUp has assigned it. main runs setUp1 alone and then ends the JVM.
 */
package com.obbelio.dp.postgis.tests;

import com.obbelio.dp.postgis.PostGISDataProviderHelper;
import com.obbelio.dp.postgis.PostGISTableDescHelper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestInMapFrance {

    private static Log log = LogFactory.getLog(TestInMapFrance.class);
    /**
     * Layer inserted by the most recent setUp; each setUp overwrites it.
     */
    FeatureLayer layer = null;
    /**
     * Map built by the most recent setUp and drawn by renderMap; each setUp replaces it with a new
     * instance, so layers from an earlier setUp are not carried over.
     */
    MapJ mapJ = null;

    public static void main(String[] args) throws Exception{
        TestInMapFrance inMap = new TestInMapFrance();
        inMap.setUp1();
        // Ends the JVM explicitly, because the AWT frame opened during rendering can leave AWT
        // threads running after main returns.
        System.exit(0);
    }

//---------------------------------------------------------------
// Test Connections Methods
//---------------------------------------------------------------

    private void setUp1() throws Exception{
        System.out.println("enter setUp...");

        String driver    = "org.postgresql.Driver";
        String url       = "jdbc:postgresql://db.example:5432/test_mxj";
        String user      = "postgres";
        String pwd       = "<password>";

        // Create a new mapJ
        mapJ = new MapJ();
        // Names the column the table descriptor uses as the primary key.
        String[] pks = new String[] {"numeric_code"};
        // Adds a constant column named rend that holds a MapBasic pen and brush clause, so every
        // row carries the same style; the descriptor below names rend as its rendition column with
        // RenditionType.mapbasic.
        String query = "select t.*, 'Pen (1,2,0)  Brush (2,16777215,16777215)'" +
                       " as rend" +
                       " from \"fr_lamb_mg_1_region\" as t";

        // Bundles the SQL query, the key columns, the geometry column geom, the rendition column
        // and its type, a second rendition slot left null with type none, and a coordinate system
        // parsed from a MapBasic CoordSys clause.
        TableDescHelper tdh = new PostGISTableDescHelper  (query, pks, "geom",
                                                          "rend",
                                                          RenditionType.mapbasic, null,
                                                          RenditionType.none,
                                                          CoordSys.createFromMapBasic(
                                                              "CoordSys Earth Projection 3, 1002, " +
                                                              "\"m\", 0, 49.5, " +
                                                              "48.598522847174, 50.395911631678, 600000" +
                                                              ", 1200000"));

        // Holds the JDBC URL, user, credentials and driver class; LocalDataProviderRef wraps it
        // into the reference type that insertLayer takes.
        DataProviderHelper dph = new PostGISDataProviderHelper(url, user, pwd, driver);
        DataProviderRef dpr = new LocalDataProviderRef(dph);
        // Inserts the layer at index 0 under the name GIS_Layer; the cast to FeatureLayer gives
        // layerFeature access to searchAll.
        layer =
            (FeatureLayer) mapJ.getLayers().insertLayer(dpr, tdh, 0, "GIS_Layer");
        TableInfo tableInfo = layer.getTableInfo();
        // Both lookups discard their results and only exercise the table metadata calls.
        tableInfo.getColumnType(0);
        tableInfo.getPrimaryKeyInfo();
        CoordSys coordSys    = tableInfo.getCoordSys();
        log.trace ("tableInfo.getCoordSys()=" + tableInfo.getCoordSys().toMapBasicString());
        // Display uses NAD83 longitude and latitude, while numeric input stays in the table's own
        // system.
        mapJ.setDisplayCoordSys(CoordSys.longLatNAD83);
        mapJ.setNumericCoordSys(coordSys);

        mapJ.setDistanceUnits(LinearUnit.kilometer);

        // The center coordinates are in the numeric system set above, which is the table's system,
        // not display longitude and latitude.
        mapJ.setZoomAndCenter(1300.0, new DoublePoint(589333.3385,846653.7252));

        // Device bounds of 800 by 800 match the frame that renderMap opens.
        mapJ.setDeviceBounds(new DoubleRect(800.0,800.0,0.0,0.0));

        // test layer feature
        layerFeature(layer);
        layer.setEnabled(true);

        // Render the map
        renderMap();

        log.trace ("------ End test 1 ------");

    }

    /**
     * Same flow as setUp1, but for a polyline table keyed on highway. There is no rendition column
     * (empty name and RenditionType.none), and both display and numeric systems are the table's
     * own.
     */
    private void setUp2() throws Exception{
        System.out.println("enter setUp...");

        String driver    = "org.postgresql.Driver";
        String url       = "jdbc:postgresql://db.example:5432/test_mxj";
        String user      = "postgres";
        String pwd       = "<password>";

        // Create a new mapJ
        mapJ = new MapJ();
        String[] pks = new String[] {"highway"};
        String query = "select * from \"fr_hway_lamb_mg_1_polyline\"";

        TableDescHelper tdh = new PostGISTableDescHelper  (query, pks, "geom",
                                                          "",
                                                          RenditionType.none, "",
                                                          RenditionType.none,
                                                          CoordSys.createFromMapBasic(
                                                              "CoordSys Earth Projection 3, 1002, " +
                                                              "\"m\", 0, 49.5, " +
                                                              "48.598522847174, 50.395911631678, 600000" +
                                                              ", 1200000"));

        DataProviderHelper dph = new PostGISDataProviderHelper(url, user, pwd, driver);
        DataProviderRef dpr = new LocalDataProviderRef(dph);
        layer =
            (FeatureLayer) mapJ.getLayers().insertLayer(dpr, tdh, 0, "GIS_Layer");
        TableInfo tableInfo = layer.getTableInfo();
        tableInfo.getColumnType(0);
        tableInfo.getPrimaryKeyInfo();
        CoordSys coordSys    = tableInfo.getCoordSys();
        log.trace ("tableInfo.getCoordSys()=" + tableInfo.getCoordSys().toMapBasicString());
        mapJ.setDisplayCoordSys(coordSys);
        mapJ.setNumericCoordSys(coordSys);

        mapJ.setDistanceUnits(LinearUnit.kilometer);

        mapJ.setZoomAndCenter(1300.0, new DoublePoint(589333.3385,846653.7252));

        mapJ.setDeviceBounds(new DoubleRect(800.0,800.0,0.0,0.0));


        // test layer feature
        layerFeature(layer);
        layer.setEnabled(true);

        // Render the map
        renderMap();

        log.trace ("------ End test 2 ------");

    }

    /**
     * Same flow, for a point table keyed on code; only the numeric system is set, so display keeps
     * whatever the new MapJ started with.
     */
    private void setUp3() throws Exception{
        System.out.println("enter setUp...");

        String driver    = "org.postgresql.Driver";
        String url       = "jdbc:postgresql://db.example:5432/test_mxj";
        String user      = "postgres";
        String pwd       = "<password>";

        // Create a new mapJ
        mapJ = new MapJ();
        String[] pks = new String[] {"code"};
        String query = "select * from \"fr_city_lamb_mg_1_font_point\"";

        TableDescHelper tdh = new PostGISTableDescHelper  (query, pks, "geom",
                                                          "",
                                                          RenditionType.none, "",
                                                          RenditionType.none,
                                                          CoordSys.createFromMapBasic(
                                                              "CoordSys Earth Projection 3, 1002, " +
                                                              "\"m\", 0, 49.5, " +
                                                              "48.598522847174, 50.395911631678, 600000" +
                                                              ", 1200000"));

        DataProviderHelper dph = new PostGISDataProviderHelper(url, user, pwd, driver);
        DataProviderRef dpr = new LocalDataProviderRef(dph);
        layer =
            (FeatureLayer) mapJ.getLayers().insertLayer(dpr, tdh, 0, "GIS_Layer");
        TableInfo tableInfo = layer.getTableInfo();
        tableInfo.getColumnType(0);
        tableInfo.getPrimaryKeyInfo();
        CoordSys coordSys    = tableInfo.getCoordSys();
        log.trace ("tableInfo.getCoordSys()=" + tableInfo.getCoordSys().toMapBasicString());
        mapJ.setNumericCoordSys(coordSys);

        mapJ.setDistanceUnits(LinearUnit.kilometer);

        mapJ.setZoomAndCenter(1300.0, new DoublePoint(589333.3385,846653.7252));

        mapJ.setDeviceBounds(new DoubleRect(800.0,800.0,0.0,0.0));


        // test layer feature

        layerFeature(layer);
        layer.setEnabled(true);

        // Render the map
        renderMap();

        log.trace ("------ End test 2 ------");

    }

    // test feature on layer
    private void layerFeature(FeatureLayer layer) throws Exception{
        FeatureSet fs = null;
        List list     = buildListColumn(layer.getTableInfo());

        try{
            // Searches the whole layer, requesting every column name from buildListColumn, with
            // QueryParams.GEOM_ONLY_PARAMS as the query setting.
            fs = layer.searchAll(list, QueryParams.GEOM_ONLY_PARAMS);
            Feature f = null;
            f = fs.getNextFeature();
            // Counting starts at 1, so the log numbers features from one; an empty set returns
            // null at once and the loop never runs.
            int count = 1;
            while (f != null) {
                log.trace("feature [" + count + "]");
                featureAttributes(f);
                f = fs.getNextFeature();
                count++;
            }
        }finally{
            // fs is still null if searchAll throws, so dispose runs only on a set that was opened;
            // the finally block also releases the set if the walk throws.
            if (fs != null)
                fs.dispose();
        }

    }

    // test Attributes
    private void featureAttributes (Feature feature) throws Exception{

    }

    // Built column list
    private List buildListColumn(TableInfo ti) throws Exception{
        List list = new LinkedList();
        // Collects column names in index order from 0 to count-1; a table with no columns yields
        // an empty list.
        int count = ti.getColumnCount(); 
        for (int i=0;i<count;i++) {
            log.trace("column["+ i + "] = " + ti.getColumnName(i));
            list.add(ti.getColumnName(i));
        }
        return list;
    }


    // Render the map
    private void renderMap() throws Exception{
        // Set up a frame

        Frame frame = new Frame("Test");
        // The frame is shown first because AWT's getGraphics returns null for a component that is
        // not yet displayable.
        frame.setVisible(true);
        // This size matches the 800 by 800 device bounds set on mapJ in each setUp.
        frame.resize(800, 800);


        // Create a renderer
        LocalRenderer renderer = new LocalRenderer();



        Graphics2D graphic = (Graphics2D)frame.getGraphics ();

        // A Graphics2D background only sets the color that clearRect fills with; it paints nothing
        // by itself.
        graphic.setBackground(Color.black);

        renderer.setGraphics(graphic);

        long time  = 0l;
        // Times only the render call and logs the elapsed milliseconds at info level.
        time = System.currentTimeMillis();
        mapJ.render(renderer);
        log.info("renderMap.time=" + (System.currentTimeMillis() - time));

        // Pause before closing the frame
        Thread.sleep(2000);
        // Clean Up

        graphic.dispose();
        // The graphics context is released before the frame whose native window it draws on.
        frame.dispose();



    }

}
