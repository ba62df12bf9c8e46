/*
 * Turns a JDBC table's metadata into a map layer. load first checks that the query, id columns,
 * coordinate system and the four bounding-box and spatial column entries are present. It then
 * builds a DBGMLTableDescHelper and a DBGMLDataProviderHelper from them and inserts a layer backed
 * by a local data-provider reference into the given MapJ.
 */
package com.obbelio.map.dp.dbgml;

import com.obbelio.map.loader.AbstractJDBCTabLoader;
import com.obbelio.map.loader.AbstractQueryBuilder;
import com.obbelio.map.om.Table;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.Properties;

public class DBGMLJDBCTabLoader extends AbstractJDBCTabLoader {

  public DBGMLJDBCTabLoader(Table jdbcTable) throws Exception {
    super(jdbcTable);
  }

  @Override
  public FeatureLayer load(MapJ mapj, String tableName) throws Exception {

    // The driver class is loaded before any check, so an unknown driver name fails with
    // ClassNotFoundException even when the metadata is also invalid.
    if (driver != null) {
      Class.forName(driver);
    }

    if (query == null || "".equalsIgnoreCase(query)) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\Query is null or empty.");
    }
    if (idColumns == null) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\IdColumns is null or empty.");
    }
    if (coordSys == null) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\CoordSys is null or empty.");
    }
    if (mapj == null) {
      throw new NullPointerException("mapJ is mandatory");
    }
    if (tableName == null) {
      throw new NullPointerException("name is mandatory");
    }

    FeatureLayer fl = null;

    String xminColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\XMinColumn");
    String yminColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\YMinColumn");
    String xmaxColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\XMaxColumn");
    String ymaxColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\YMaxColumn");
    String spatialColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");

    // Empty strings count as missing. The checks run in the order xmin, xmax, ymin, ymax, spatial,
    // so only the first missing entry is reported.
    if (xminColumn == null || "".equalsIgnoreCase(xminColumn)) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\DBGML\\XMinColumn is null or empty.");
    }
    if (xmaxColumn == null || "".equalsIgnoreCase(xmaxColumn)) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\DBGML\\XMaxColumn is null or empty.");
    }
    if (yminColumn == null || "".equalsIgnoreCase(yminColumn)) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\DBGML\\YMinColumn is null or empty.");
    }
    if (ymaxColumn == null || "".equalsIgnoreCase(ymaxColumn)) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\DBGML\\YMaxColumn is null or empty.");
    }
    if (spatialColumn == null || "".equalsIgnoreCase(spatialColumn)) {
      throw new IllegalArgumentException("Meta data value for \\KOREM\\JDBC\\SpatialColumn is null or empty.");
    }

    // The first argument is the query with its search-within-rectangle mark removed, while the raw
    // query and the rectangle where clause go in last. A rendition column is kept only when a type
    // is also set; for example, a column with a null type becomes null with RenditionType.none.
    TableDescHelper tableDescHelper = new DBGMLTableDescHelper(
      AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query), idColumns, spatialColumn,
      xminColumn, yminColumn, xmaxColumn, ymaxColumn,
      renditionColumn != null && renditionType != null ? renditionColumn : null,
      (renditionColumn != null && renditionType != null ? renditionType : RenditionType.none),
      null, RenditionType.none, coordSys, query, searchWithinRectangleWhereClause
    );

    Properties prop = new Properties();
    // Credentials are added only when non-empty, which keeps null values, which Properties would
    // reject, out of the set.
    if (user != null && !"".equals(user)) {
      prop.setProperty("user", user);
    }
    if (password != null && !"".equals(password)) {
      prop.setProperty("password", password);
    }

    DataProviderHelper dataProviderHelper = new DBGMLDataProviderHelper(url, prop, driver);
    DataProviderRef dataProviderRef = new LocalDataProviderRef(dataProviderHelper);
    // The layer is inserted at index 0 under tableName, and the cast expects insertLayer to return
    // a FeatureLayer.
    fl = (FeatureLayer) mapj.getLayers().insertLayer(dataProviderRef, tableDescHelper, 0, tableName);

    return fl;

  }

}
