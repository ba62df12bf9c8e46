/*
 * Loads two PostGIS tables from a local database in turn, walks every feature of each layer, and
 * shows each map for two seconds in its own 800 by 800 AWT window. main runs setUp1 then setUp2.
 * Each builds a fresh MapJ and layer into the shared mapJ and layer fields, sets the coordinate
 * systems and bounds, then calls layerFeature and renderMap, which read those fields. renderMap
 * sets the distance units, zoom and center just before drawing.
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

public class TestInMapTwo {

    private static Log log = LogFactory.getLog(TestInMapTwo.class);
    FeatureLayer layer = null;
    /**
     * Map built by the current setUp; setUp2 replaces it, so each window shows only that setUp's
     * layer.
     */
    MapJ mapJ = null;

    public static void main(String[] args) throws Exception{
        TestInMapTwo inMap = new TestInMapTwo();
        inMap.setUp1();
        inMap.setUp2();
        // Forces the JVM to end even if AWT threads started by the frames are still alive.
        System.exit(0);
    }

//---------------------------------------------------------------
// Test Connections Methods
//---------------------------------------------------------------

    private void setUp1() throws Exception{
        System.out.println("enter setUp...");

        String driver    = "org.postgresql.Driver";
        String url       = "jdbc:postgresql://127.0.0.1:5432/postgis";
        String user      = "postgres";
        String pwd       = "<password>";

        // Create a new mapJ
        mapJ = new MapJ();
        String[] pks = new String[] {"id"};
        String query = "select * from \"WORLD\"";

        // Geometry column SP_GEOMETRY, no rendition column, and a coordinate system parsed from a
        // MapBasic CoordSys clause shared by both setUps.
        TableDescHelper tdh = new PostGISTableDescHelper  (query, pks, "SP_GEOMETRY",
                                                          "",
                                                          RenditionType.none, "",
                                                          RenditionType.none,
                                                          CoordSys.createFromMapBasic(
                                                              "CoordSys Earth Projection 1, " + 104));

        DataProviderHelper dph = new PostGISDataProviderHelper(url, user, pwd, driver);
        DataProviderRef dpr = new LocalDataProviderRef(dph);
        // Inserts the layer at index 0 as GIS_Layer; the FeatureLayer cast lets layerFeature call
        // searchAll.
        layer =
            (FeatureLayer) mapJ.getLayers().insertLayer(dpr, tdh, 0, "GIS_Layer");
        TableInfo tableInfo = layer.getTableInfo();
        // Both metadata lookups discard their results and only exercise the calls.
        tableInfo.getColumnType(0);
        tableInfo.getPrimaryKeyInfo();
        DoubleRect bounds = new DoubleRect(-143,40,-50,80);
        CoordSys coordSys    = tableInfo.getCoordSys();
        log.trace ("tableInfo.getCoordSys()=" + tableInfo.getCoordSys().toMapBasicString());
        // The table's own system serves as both display and numeric system, so bounds and center
        // are read in it.
        mapJ.setDisplayCoordSys(coordSys);
        mapJ.setNumericCoordSys(coordSys);

        // Applied before renderMap, whose zoom and center calls come later and are the last view
        // changes before render.
        mapJ.setBounds(bounds);

        // test layer feature
        layerFeature(layer);
        layer.setEnabled(true);

        // Render the map
        renderMap();

        log.trace ("------ End test 1 ------");

    }

    /**
     * Same flow as setUp1 for the WORLDCAP table, again keyed on id, drawn in a second window
     * after the first is disposed.
     */
    private void setUp2() throws Exception{
        System.out.println("enter setUp...");

        String driver    = "org.postgresql.Driver";
        String url       = "jdbc:postgresql://127.0.0.1:5432/postgis";
        String user      = "postgres";
        String pwd       = "<password>";

        // Create a new mapJ
        mapJ = new MapJ();
        String[] pks = new String[] {"id"};
        String query = "select * from \"WORLDCAP\"";

        TableDescHelper tdh = new PostGISTableDescHelper  (query, pks, "SP_GEOMETRY",
                                                          "",
                                                          RenditionType.none, "",
                                                          RenditionType.none,
                                                          CoordSys.createFromMapBasic(
                                                              "CoordSys Earth Projection 1, " + 104));

        DataProviderHelper dph = new PostGISDataProviderHelper(url, user, pwd, driver);
        DataProviderRef dpr = new LocalDataProviderRef(dph);
        layer =
            (FeatureLayer) mapJ.getLayers().insertLayer(dpr, tdh, 0, "GIS_Layer");
        TableInfo tableInfo = layer.getTableInfo();
        tableInfo.getColumnType(0);
        tableInfo.getPrimaryKeyInfo();
        DoubleRect bounds = new DoubleRect(-143,40,-50,80);
        CoordSys coordSys    = tableInfo.getCoordSys();
        log.trace ("tableInfo.getCoordSys()=" + tableInfo.getCoordSys().toMapBasicString());
        mapJ.setDisplayCoordSys(coordSys);
        mapJ.setNumericCoordSys(coordSys);

        mapJ.setBounds(bounds);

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
            // Searches the whole layer, passing every column name and
            // QueryParams.GEOM_ONLY_PARAMS.
            fs = layer.searchAll(list, QueryParams.GEOM_ONLY_PARAMS);
            Feature f = null;
            f = fs.getNextFeature();
            // Starts at 1 so log lines count features from one; an empty set yields null
            // immediately and the loop is skipped.
            int count = 1;
            while (f != null) {
                log.trace("feature [" + count + "]");
                featureAttributes(f);
                f = fs.getNextFeature();
                count++;
            }
        }finally{
            // fs remains null when searchAll throws, so only an opened set is disposed, and
            // disposal also happens if the walk throws.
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
        // Names go in index order from 0 to count-1; no columns means an empty list.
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
        // Shown first, since getGraphics returns null until the frame is displayable.
        frame.setVisible(true);
        frame.resize(800, 800);


        // Create a renderer
        LocalRenderer renderer = new LocalRenderer();



        Graphics2D graphic = (Graphics2D)frame.getGraphics ();

        // This only fixes the clearRect fill color and does not paint the frame.
        graphic.setBackground(Color.black);

        renderer.setGraphics(graphic);

        System.currentTimeMillis();
        // Runs after setUp's setBounds, so these units, zoom and center are the view settings in
        // effect for render.
        mapJ.setDistanceUnits(LinearUnit.kilometer);

        mapJ.setZoom(8000.0);

        mapJ.setCenter(new DoublePoint(-97,50));

        mapJ.render(renderer);

        // Pause before closing the frame
        Thread.sleep(2000);
        // Clean Up

        graphic.dispose();
        // The graphics context is disposed before its frame releases the native window.
        frame.dispose();



    }

}
