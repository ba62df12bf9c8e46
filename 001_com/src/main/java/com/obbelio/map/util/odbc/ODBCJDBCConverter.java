/*
 * Rewrites the metadata of a database-backed persistent table as JDBC table metadata and writes it
 * back. The constructor first reads the table's row from the MapInfo map catalog through the
 * ODBCUtils connection: geometry or X/Y columns, coordinate system, symbol and rendition column.
 * convert then adds URL, driver, loader, an Oracle query builder when applicable, geometry or X/Y
 * keys, query and key columns, and saves the table. The catalog values are handed to the SQLParser
 * from ODBCUtils, which builds the stored query.
 */
package com.obbelio.map.util.odbc;

import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.TABMetadata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class ODBCJDBCConverter {
  private TABMetadata metadata;
  private ODBCUtils utils;
  /**
   * These catalog values are set only by setCatalogInfo. All of them stay null when the catalog
   * has no row for the table's schema and name.
   */
  private String spatialColumn;
  private String xColumn;
  private String yColumn;
  private String coordSys;
  private PersistentTable table;
  private String symbol;
  private String renditionColumn;
  /**
   * The catalog lookup runs here, so the ODBCUtils must already hold its connection name, schema
   * and table name when the converter is built.
   */
  public ODBCJDBCConverter(PersistentTable table, ODBCUtils utils)
      throws ClassNotFoundException, SQLException {
    this.table = table;
    this.metadata = table.getMetadata();
    this.utils = utils;
    setCatalogInfo();
  }
  void convert() throws ClassNotFoundException, SQLException, IOException {
    SQLParser parser = utils.getSQLParser();
    // Descriptive tables are left untouched: no metadata is added and write is not called.
    if (parser.isDescriptiveTable()) {
      return;
    }
    metadata.add(JDBCTable.KEY_URL, "jdbc:mipool:" + utils.getConnectionName());
    metadata.add(JDBCTable.KEY_DRIVER, utils.getDriverName());
    // True when neither an X nor a Y column is set (null or NO_COLUMN), in which case the geometry
    // column is used. For example, X NO_COLUMN with Y null gives true, while a real X column with
    // Y NO_COLUMN gives false and writes the X/Y keys.
    boolean isSpatial = (xColumn == null || "NO_COLUMN".equals(xColumn)) && (yColumn == null || "NO_COLUMN".equals(yColumn));
    metadata.add(JDBCTable.KEY_LOADER, getTabLoader(isSpatial));
    if (utils instanceof OracleODBCUtils) {
      metadata.add(JDBCTable.KEY_QUERY_BUILDER, getQueryBuilder(isSpatial));
    }
    if (isSpatial) {
      metadata.add(JDBCTable.KEY_GEOMETRY_COLUMN, spatialColumn);
    } else {
      metadata.add(JDBCTable.KEY_XCOLUMN, xColumn);
      metadata.add(JDBCTable.KEY_YCOLUMN, yColumn);
    }
    metadata.add(JDBCTable.KEY_COORDSYS, coordSys);
    List<String> key = utils.getIdColumns();
    // Only the first table of the parsed query supplies the column list.
    String[] tabs = parser.getTables().get(0);
    parser.setAllColumns(utils.getTableColumns(tabs, utils.getConnection()));
    parser.setGeometryField(spatialColumn);
    parser.setXField(xColumn);
    parser.setYField(yColumn);
    parser.setRenditionColumn(renditionColumn);
    parser.setSymbol(symbol);
    parser.setUniqueKey(key);
    metadata.add(JDBCTable.KEY_QUERY, parser.buildQuery());
    // Key columns are stored comma-joined, e.g. [ID, REGION] becomes ID,REGION.
    metadata.add(JDBCTable.KEY_PRIMARY_KEY_COLUMNS, StringUtils.join(key, ","));
    // Rendition keys are added only when the parser resolved a rendition column.
    if (parser.getFinalRenditionColumn() != null) {
      metadata.add(JDBCTable.KEY_RENDITION_COLUMN, parser.getFinalRenditionColumn());
      metadata.add(JDBCTable.KEY_RENDITION_TYPE, parser.getFinalRenditionType());
    }
    table.write();
  }
  private String getTabLoader(boolean isSpacial) {
    return utils.getTabLoader(isSpacial);
  }
  private String getQueryBuilder(boolean isSpacial)
      throws ClassNotFoundException, SQLException {
    return isSpacial ?
        getOracleQueryBuilder() : "com.obbelio.map.loader.XYQueryBuilderWithSubQueries";
  }
  Map<String, String> builders = new HashMap<String, String>() {{
    put("10", "com.obbelio.map.loader.Oracle10gQueryBuilder");
    put("9", "com.obbelio.map.loader.Oracle9iQueryBuilder");
    put("8", "com.obbelio.map.loader.Oracle8iQueryBuilder");
  }};
  private String getOracleQueryBuilder() throws ClassNotFoundException, SQLException {
    String sql = "select version from product_component_version where rownum = 1";
    Connection connection = utils.getConnection();
    try {
      PreparedStatement stmt = connection.prepareStatement(sql);
      ResultSet result = stmt.executeQuery();
      result.next();
      String version = result.getString(1);
        // Version 9.2.0.1.0 starts with "9." and picks the 9i builder. A version such as
        // 11.2.0.1.0 matches no key and falls back to the 10g builder.
        for (String key : builders.keySet()) {
            if (version.startsWith(key + ".")) {
                return builders.get(key);
            }
        }
      return builders.get("10");
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }
  /**
   * Schema and table name are compared against trimmed catalog columns. StringUtils.trim keeps
   * null for null column values.
   */
  private void setCatalogInfo() throws ClassNotFoundException, SQLException {
    Connection connection = utils.getConnection();
    try {
      PreparedStatement stmt = connection.prepareStatement(
          "select spatialcolumn, xcolumnname, ycolumnname, " +
              "coordinatesystem, symbol, renditioncolumn, renditiontype " +
              "from mapinfo.mapinfo_mapcatalog where trim(ownername) = ? " +
              "and trim(tablename) = ?");
      stmt.setString(1, utils.getTableSchema());
      stmt.setString(2, utils.getTableName());
      ResultSet result = stmt.executeQuery();
      if (result.next())  {
        spatialColumn = StringUtils.trim(result.getString(1));
        xColumn = StringUtils.trim(result.getString(2));
        yColumn = StringUtils.trim(result.getString(3));
        coordSys = StringUtils.trim(result.getString(4));
        symbol = StringUtils.trim(result.getString(5));
        renditionColumn = StringUtils.trim(result.getString(6));
      }
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }
}
