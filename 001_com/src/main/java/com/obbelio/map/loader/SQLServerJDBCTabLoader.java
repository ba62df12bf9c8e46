/*
 * Adds a SQL Server-backed feature layer to a MapJ map. The constructor reads the spatial column,
 * spatial type, instance and optional performance columns from the table's metadata, and
 * buildOptions collects the performance columns into a Properties object. load then builds a table
 * descriptor from the inherited query, ID columns, rendition settings and coordinate system. It
 * also builds a data provider from the JDBC URL, driver and credentials, and inserts the layer at
 * index 0 of the map's layers.
 */
package com.obbelio.map.loader;

import com.obbelio.dp.sqlserver.SQLServerDataProviderHelper;
import com.obbelio.dp.sqlserver.SQLServerTableDescHelper;
import com.obbelio.dp.sqlserver.etc.PerformanceOption;
import com.obbelio.dp.sqlserver.etc.SpatialType;
import com.obbelio.map.om.Table;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this is a loader for a JDBC MapJ map table 
 * 
 */
public class SQLServerJDBCTabLoader extends AbstractJDBCTabLoader {
  private static Log log = LogFactory.getLog(SQLServerJDBCTabLoader.class);
  
  String spatialColumn; 
  String instance;
  SpatialType spatialType;
  Properties options;
  
  public SQLServerJDBCTabLoader(Table jdbcTable) throws Exception {
    super(jdbcTable);
    log.debug("new SQLServerJDBCTabLoader(Table jdbcTable)");
    spatialColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
    spatialType = SpatialType.valueOf(jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SpatialType"));
    instance = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Instance");
    // The options must be built here because load passes them to the table descriptor.
    this.buildOptions(jdbcTable);
  }
    
  
  public FeatureLayer load(MapJ mapj, String name) throws Exception {
    log.debug("in SQLServerJDBCTabLoader.load");
    FeatureLayer layer = null;
    TableDescHelper tdHelper = null;
    
    
    try {
      // The search-within-rectangle marker is removed from the query first. The rendition column
      // is used only when both the column and its type are set, otherwise none is passed, and the
      // second rendition pair is always null with none.
      tdHelper = new SQLServerTableDescHelper(
        AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query),
        idColumns,
        spatialColumn,
        spatialType,
        (renditionColumn == null || renditionType == null) ? null : renditionColumn,
        (renditionColumn == null || renditionType == null) ? RenditionType.none : renditionType,
        null,
        RenditionType.none,
        coordSys,
        options
      );
      
    } 
    catch (IllegalArgumentException e)  {
      // The error is logged and rethrown.
      log.error("", e);
      // The argument error is logged with its stack trace, then rethrown unchanged so the caller
      // still sees it.
      throw e;
    }
    
    DataProviderHelper dpHelper = null;
    Properties properties = new Properties();
    // User and password are added only when non-empty, so an empty value is never sent as a
    // connection property.
    if (user != null && !user.equals(""))
      properties.setProperty("user", user);
    if (password != null && !password.equals(""))
      properties.setProperty("password", password);
    dpHelper = new SQLServerDataProviderHelper(url, properties, driver);
    LocalDataProviderRef ref = new LocalDataProviderRef(dpHelper);
    // The new layer goes to position 0 of the map's layer list under the given name, and the
    // result is cast to FeatureLayer.
    layer = (FeatureLayer) ((mapj.getLayers()).insertLayer(ref, tdHelper, 0, name));
    return layer;
    
  }


  /**
   * Each performance option is stored only when its metadata key is present; a missing key leaves
   * that option out entirely.
   */
  private void buildOptions(Table jdbcTable) {
    this.options = new Properties();
    String wkb = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\WKBColumn");
    if(wkb != null) this.options.put(PerformanceOption.WKB,wkb);

    String type = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\GeometryTypeColumn");
    if(type != null) this.options.put(PerformanceOption.GeometryType,type);

    String xMin = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\XMinColumn");
    if(xMin != null) this.options.put(PerformanceOption.xMin,xMin);
    
    String yMin = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\YMinColumn");
    if(yMin != null) this.options.put(PerformanceOption.yMin,yMin);

    String xMax = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\XMaxColumn");
    if(xMax != null) this.options.put(PerformanceOption.xMax,xMax);
    
    String yMax = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\DBGML\\YMaxColumn");
    if(yMax != null) this.options.put(PerformanceOption.yMax,yMax);
  }


  

}
