/*
 * Turns an annotation table into a persistent table whose rows live in an HSQLDB file database
 * named "admin" in the workspace directory. It picks an unused name of the form "A" plus the
 * current milliseconds and creates that SQL table. It copies every feature of the annotation layer
 * into the table, then writes a JDBC .TAB descriptor pointing at it. Last, it registers and writes
 * a persistent table file under the original table name, which refers to that descriptor. Tables
 * of other types pass through unchanged. An annotation table without a matching layer is removed
 * from the workspace.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.AnnotationPersistentTable;
import com.obbelio.map.om.AnnotationTable;
import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoublePoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreatePersistentAnnotationTable implements TableEventListener {

  static final Log log = LogFactory.getLog(CreatePersistentAnnotationTable.class);

  public boolean tableEvent(MapWrapper mapWrapper, Table table) throws Exception {

    if (!(table instanceof AnnotationTable)) {
      return true;
    }

    Workspace workspace = mapWrapper.getWorkspace();
    String tablename = workspace.getTableName(table);

    //AnnotationTable is optional => if corresponding layer doesn't exist ignore it
    if (workspace.getGeoset().findLayerByName(tablename) == null) {
      workspace.removeTable(tablename);
      return true;
    }

    PersistentTable pTable = new AnnotationPersistentTable();
    pTable.setMetadata(table.getMetadata().copy());
    File dir = new File(workspace.getPath()).getCanonicalFile();

    long time = System.currentTimeMillis();
    // Probes for a free descriptor name: if "A1000.TAB" exists, time becomes 1001 and "A1001.TAB"
    // is tried next.
    while (new File(dir, "A" + time + ".TAB").exists()) {
      time++;
    }

    String jdbctablename = "A" + time;

    // Order matters: the SQL table must exist before rows are inserted. createTable also registers
    // the HSQLDB driver, which saveAnnotations looks up through DriverManager.getDriver.
    createTable(mapWrapper, jdbctablename);
    saveAnnotations(mapWrapper, table, jdbctablename);
    createJDBCTableFile(mapWrapper, jdbctablename);

    pTable.getMetadata().add("\\KOREM\\JDBC\\Loader", "com.obbelio.map.loader.AnnotationTabLoader");
    // The persistent table points to the descriptor by file name only; its own file keeps the
    // original table name.
    pTable.getMetadata().add("\\KOREM\\JDBC\\Table", jdbctablename + ".TAB");
    pTable.setFile(new File(dir, tablename + ".TAB"));

    workspace.addTable(tablename, pTable);
    pTable.write();

    return true;
  }

  /**
   * Writes the .TAB descriptor for the new SQL table, with the same database URL as createTable
   * and saveAnnotations. The ID, X, Y, RENDITION and LABELRENDITION columns map onto the columns
   * created there.
   */
  private void createJDBCTableFile(MapWrapper mapWrapper, String jdbctablename) throws Exception {

    FeatureLayer annotationLayer = mapWrapper.getAnnotationLayer();

    JDBCTable table = new JDBCTable();
    table.getMetadata().add("\\KOREM\\JDBC\\Loader", "com.obbelio.map.loader.XYJDBCTabLoader");
    table.getMetadata().add("\\KOREM\\JDBC\\Driver", "org.hsqldb.jdbcDriver");
    table.getMetadata().add("\\KOREM\\JDBC\\URL", "jdbc:hsqldb:file:" + mapWrapper.getWorkspace().getPath() + "/admin;shutdown=true");
    // The name is uppercased because HSQLDB stores unquoted identifiers in upper case, as in the
    // create statement.
    table.getMetadata().add("\\KOREM\\JDBC\\Table", jdbctablename.toUpperCase());
    table.getMetadata().add("\\KOREM\\JDBC\\User", "SA");
    table.getMetadata().add("\\KOREM\\JDBC\\Owner", "PUBLIC");
    table.getMetadata().add("\\KOREM\\JDBC\\Password", "");
    table.getMetadata().add("\\KOREM\\JDBC\\IdColumns", "ID");
    table.getMetadata().add("\\KOREM\\JDBC\\RenditionColumn", "RENDITION");
    table.getMetadata().add("\\KOREM\\JDBC\\RenditionType", "mapxtreme");
    table.getMetadata().add("\\KOREM\\JDBC\\LabelRenditionColumn", "LABELRENDITION");
    table.getMetadata().add("\\KOREM\\JDBC\\LabelRenditionType", "mapxtreme");
    table.getMetadata().add("\\KOREM\\JDBC\\CoordSys", annotationLayer.getTableInfo().getCoordSys().toMapBasicString().substring(9));
    table.getMetadata().add("\\KOREM\\JDBC\\XY\\XColumn", "X");
    table.getMetadata().add("\\KOREM\\JDBC\\XY\\YColumn", "Y");

    table.setFile(new File(mapWrapper.getWorkspace().getPath(), jdbctablename + ".TAB"));
    table.write();
  }

  /**
   * Copies the bundled admin.properties resource into the workspace directory unless a file of
   * that name is already there; the loop ends when read returns -1.
   */
  private void prepareDBFile(MapWrapper mapWrapper) throws IOException {

    File file = new File(mapWrapper.getWorkspace().getPath(), "admin.properties");
    if (file.exists()) {
      return;
    }

    InputStream is = getClass().getClassLoader().getResource("com/obbelio/map/session/admin.properties").openStream();
    FileOutputStream fos = new FileOutputStream(file);

    try {
      for (int n = 0; n >= 0; n = is.read()) {
        fos.write(n);
      }
    } finally {
      fos.close();
    }
  }

  private void createTable(MapWrapper mapWrapper, String jdbctablename)
    throws Exception {
    // shutdown=true and the explicit SHUTDOWN below close the file database, so each method works
    // with a database that is fully written to disk.
    String urls = "jdbc:hsqldb:file:" + mapWrapper.getWorkspace().getPath() + "/admin;shutdown=true";
    Class.forName("org.hsqldb.jdbcDriver").newInstance();

    log.debug("URL de HSQL est : " + urls);
    Connection connection = DriverManager.getConnection(urls, "sa", "");

    Statement stmt = null;

    try {
      stmt = connection.createStatement();

      // A cached table keeps its rows on disk rather than in memory.
      stmt.addBatch("create cached table " + jdbctablename + " (ID int,LABEL varchar(255),X double,Y double,RENDITION varchar(1000),LABELRENDITION varchar(1000))");
      // SHUTDOWN runs in the same batch, right after the create, to persist the new table.
      stmt.addBatch("SHUTDOWN");
      stmt.executeBatch();

    } finally {
      if (stmt != null) {
        stmt.close();
      }

      connection.close();
    }
  }

  // doubles single quotes so the value can be embedded in an SQL string literal
  private static String escapeSql(String value) {
    // For example, O'Neil becomes O''Neil.
    return value == null ? null : value.replace("'", "''");
  }

  private void saveAnnotations(MapWrapper mapWrapper, Table table, String jdbctablename)
    throws Exception {

    String urls = "jdbc:hsqldb:file:" + mapWrapper.getWorkspace().getPath() + "/admin;shutdown=true";
    FeatureLayer annotationLayer = mapWrapper.getAnnotationLayer();
    // Sets the map's numeric coordinate system to the annotation layer's own before points are
    // read.
    mapWrapper.getMapJ().setNumericCoordSys(annotationLayer.getTableInfo().getCoordSys());

    // Converts from the display coordinate system to the layer's; ct.forward is applied to each
    // point below, in place.
    CoordTransform ct = new CoordTransform(mapWrapper.getMapJ().getDisplayCoordSys(), annotationLayer.getTableInfo().getCoordSys());

    List list = new ArrayList();
    list.add("id");
    list.add("Label");

    // The columns are requested in the order id, Label, so attribute 0 is the id and attribute 1
    // the label.
    FeatureSet fs = annotationLayer.searchAll(list, new QueryParams(SearchType.mbr, true, true, true, true, true));

    Connection connection = null;
    Statement stmt = null;

    try {

      connection = DriverManager.getDriver(urls).connect(urls, new Properties());
      stmt = connection.createStatement();

      Feature feature = null;
      while ((feature = fs.getNextFeature()) != null) {

        int id = feature.getAttribute(0).getInt();
        String label = feature.getAttribute(1).getString();
        // Each feature must have point geometry; otherwise the cast throws and no insert of the
        // batch runs.
        DoublePoint dp = ((PointGeometry) feature.getGeometry()).getPoint(null);
        ct.forward(dp);
        double x = dp.x;
        double y = dp.y;
        String rendition = RenditionUtil.toXml(feature.getRendition());
        // The label rendition is optional and is stored as SQL null when absent.
        String labelRendition = feature.getLabelRendition() != null ? RenditionUtil.toXml(feature.getLabelRendition()) : null;


        // Numbers go in unquoted; every text value passes through escapeSql inside single quotes.
        String sql = "insert into " + jdbctablename + " (id,Label,X,Y,rendition,labelRendition) values (" + id + "," + "'" + escapeSql(label) + "'" + "," + x + "," + y
          + "," + "'" + escapeSql(rendition) + "'" + "," + (labelRendition == null ? "null" : "'" + escapeSql(labelRendition) + "'") + ")";

        log.debug("SQL QUERY = " + sql);
        stmt.addBatch(sql);
      }

      // SHUTDOWN follows all inserts, so the rows are on disk before the descriptor that reads
      // them is written.
      stmt.addBatch("SHUTDOWN");
      stmt.executeBatch();

    } finally {

      // The feature set is disposed even when an insert or the batch fails.
      if (fs != null) {
        fs.dispose();
      }

      if (stmt != null) {
        stmt.close();
      }

      if (connection != null) {
        connection.close();
      }
    }
  }
}
