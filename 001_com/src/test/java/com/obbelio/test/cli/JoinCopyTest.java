/*
 * Runs the JoinCopy command-line program in this JVM and checks the table it writes. A SALES table
 * is created on disk through TABDataProvider, and a TOWNS table is created in an in-memory HSQLDB
 * database, described for MapInfo by a hand-written TOWNS.TAB. Programs.main calls JoinCopy's
 * main, joining SALES.TOWN to TOWNS.NAME, and the test reads JOINED.TAB and JOINED.DAT back. Only
 * North and South exist in the database, so the three sales give two joined records.
 */
package com.obbelio.test.cli;

import static org.junit.Assert.assertEquals;

import com.obbelio.map.tools.joindata.JoinCopy;
import com.obbelio.test.WebApp;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.SimpleDATReader;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.tab.dp.TABDataProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class JoinCopyTest {

  /**
   * JoinCopy joins a MapInfo table of sales to the towns of a database table by name: the new table
   * (made by its sub-program MapJUtil$CreateTableCommand, then filled) is on disk, a .TAB and its .DAT.
   */
  @Test
  public void writesTheJoinedTable() throws Exception {
    // Files from an earlier run are removed so createTable starts from an empty directory.
    // listFiles gives null while the directory does not exist yet, hence the empty-array guard.
    File dir = new File("target/cli-join").getAbsoluteFile();
    for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
      f.delete();
    }
    dir.mkdirs();
    TABDataProvider sales = new TABDataProvider(dir.getPath());
    sales.createTable(new TableInfoImpl("SALES", null, new String[] {"TOWN", "AMOUNT", "X"}, new int[] {7, 4, 4}, 3, null, false));
    // East has no town in the database, so its sale finds no match in the join.
    for (Object[] row : new Object[][] {{"North", 5, 1}, {"East", 9, 2}, {"South", 7, 3}}) {
      sales.addFeature(new TABTableDescHelper("SALES"), new FeatureImpl(new Attribute[] {new Attribute(row[0]), new Attribute(row[1]), new Attribute(row[2])}, null, null, null, null));
    }
    // The same URL is written into TOWNS.TAB below, which is how the program reaches this
    // in-memory database after this connection closes.
    String url = "jdbc:hsqldb:mem:clijoin";
    try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
      s.execute("CREATE TABLE TOWNS (ID INT PRIMARY KEY, NAME VARCHAR(64), X DOUBLE, Y DOUBLE)");
      // Two towns: North at (10, 20) and South at (12, 22).
      WebApp.update(c, "INSERT INTO TOWNS VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "North", 10, 20, 2, "South", 12, 22);
      s.execute("CREATE SCHEMA MAPINFO");
      s.execute("CREATE TABLE MAPINFO.MAPINFO_MAPCATALOG (SPATIALTYPE DOUBLE, TABLENAME VARCHAR(32),"
          + " OWNERNAME VARCHAR(32), SPATIALCOLUMN VARCHAR(32), DB_X_LL DOUBLE, DB_Y_LL DOUBLE, DB_X_UR DOUBLE,"
          + " DB_Y_UR DOUBLE, COORDINATESYSTEM VARCHAR(254), SYMBOL VARCHAR(254), XCOLUMNNAME VARCHAR(32),"
          + " YCOLUMNNAME VARCHAR(32), RENDITIONTYPE INTEGER, RENDITIONCOLUMN VARCHAR(32))");
      // The map catalog row registers TOWNS, owner PUBLIC, with X and Y as its coordinate columns.
      WebApp.update(c, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 4.0, "TOWNS", "PUBLIC", "NO_COLUMN",
          0, 0, 40, 40, "Earth Projection 1, 104", "Symbol (35,16711680,12)", "X", "Y", 0, null);
    }
    // The table file is written with CRLF line ends in ISO-8859-1. Its metadata names the loader
    // class, JDBC driver, URL, table, user, id column and X/Y columns.
    Files.write(new File(dir, "TOWNS.TAB").toPath(), ("!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n"
        + "  Type ODBC\r\n  CoordSys Earth Projection 1, 104\r\n  Fields 4\r\n    ID Integer ;\r\n    NAME Char (64) ;\r\n    X Float ;\r\n    Y Float ;\r\n"
        + "begin_metadata\r\n\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\r\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbcDriver\"\r\n\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\r\n"
        + "\"\\KOREM\\JDBC\\Table\" = \"TOWNS\"\r\n\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n"
        + "\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\r\n\"\\KOREM\\JDBC\\Password\" = \"\"\r\n"
        + "\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\r\n\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 104\"\r\n"
        + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\r\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\r\nend_metadata\r\n").getBytes(StandardCharsets.ISO_8859_1));

    // The arguments are the sales table, its join column, the towns table, its join column, and
    // the output path without extension.
    Programs.main(JoinCopy.class, new File(dir, "SALES.TAB").getPath(), "TOWN", new File(dir, "TOWNS.TAB").getPath(), "NAME",
        new File(dir, "JOINED").getPath());

    String tab = new String(Files.readAllBytes(new File(dir, "JOINED.TAB").toPath()), StandardCharsets.ISO_8859_1);
    // The number of occurrences is the split's part count minus one. One "AMOUNT Integer" splits
    // the text into 2 parts, giving 1.
    assertEquals(tab, 1, tab.split("AMOUNT Integer").length - 1);
    SimpleDATReader dat = new SimpleDATReader(new File(dir, "JOINED.DAT").getPath(), null, null);
    try {
      assertEquals(2, dat.getRecordCount());
      StringBuilder rows = new StringBuilder();
      // Records are numbered from 1, columns from 0.
      for (int r = 1; r <= 2; r++) {
        for (int i = 0; i < dat.getColumnInfoCount(); i++) {
          // Each column is appended as name=value followed by a space, which is why the expected
          // string ends with a space.
          rows.append(dat.getColumnInfo(i).getName()).append('=').append(dat.getValue(r, i, null).getString()).append(' ');
        }
      }
      // the towns' X, named like a column of the sales, is kept as SALES_X beside the sales' own X
      assertEquals("TOWN=North AMOUNT=5 X=1 ID=1 NAME=North SALES_X=10.0 Y=20.0 TOWN=South AMOUNT=7 X=3 ID=2 NAME=South SALES_X=12.0 Y=22.0 ",
          rows.toString());
    } finally {
      // Runs in finally so the reader is disposed even when an assertion fails.
      dat.dispose();
    }
  }
}
