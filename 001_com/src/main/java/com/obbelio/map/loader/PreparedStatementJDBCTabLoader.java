/*
 * Loads a JDBC table through prepared statements as a feature layer. Geometry comes from one
 * spatial column or from an X/Y column pair named in the table metadata. load builds the table
 * description and opens the data provider with the Oracle JDBC driver. It inserts the layer at
 * index 0 under the alias and then attaches a query builder whose class is named in the metadata.
 */
package com.obbelio.map.loader;

import com.obbelio.dp.ps.PreparedStatementDataProviderHelper;
import com.obbelio.dp.ps.PreparedStatementTableDescHelper;
import com.obbelio.map.om.Table;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreparedStatementJDBCTabLoader extends AbstractJDBCTabLoader {

  private static Log log = LogFactory.getLog(PreparedStatementJDBCTabLoader.class);
  
  String spatialColumn;
  String instance;
  String xColumn;
  String yColumn;

  public PreparedStatementJDBCTabLoader(Table jdbcTable) throws Exception {
    super(jdbcTable);
    spatialColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
    instance = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Instance");
    xColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\XY\\XColumn");
    yColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\XY\\YColumn");
  }

  public FeatureLayer load(MapJ mapj, String alias) throws Exception {

    FeatureLayer fl = null;
    PreparedStatementTableDescHelper tdh = null;
    
    try {
      // A null query is rejected with a plain Exception, which the catch below does not intercept.
      if (query == null) throw new Exception();
      // A spatial column takes precedence; the X/Y pair is used only when no spatial column is
      // set.
      if (spatialColumn!=null) {
        tdh = new PreparedStatementTableDescHelper(
          AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query),
          idColumns,
          spatialColumn,
          (renditionColumn!=null && renditionType!=null)?renditionColumn:null,
          (renditionColumn!=null && renditionType!=null)?renditionType:RenditionType.none,
          null,
          RenditionType.none,
          coordSys,
          new HashMap()
        ); 
      } else if (xColumn!=null && yColumn!=null) {      
        tdh = new PreparedStatementTableDescHelper(
          AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query),
          idColumns,
          xColumn,
          yColumn,
          (renditionColumn!=null && renditionType!=null)?renditionColumn:null,
          (renditionColumn!=null && renditionType!=null)?renditionType:RenditionType.none,
          null,
          RenditionType.none,
          coordSys,
          new HashMap()
        );
      }
    } catch (IllegalArgumentException e) {
      // The error is logged and rethrown, so no layer is inserted without a table description.
      log.error("",e);
      throw e;
    }
    DataProviderHelper dph = null;
    
    Properties p = new Properties();
    if(user!=null && !user.equals(""))
      p.setProperty("user",user);
    if(password!=null && !password.equals(""))
      p.setProperty("password",password);

    // The driver class name is fixed here rather than taken from the inherited driver field.
    dph =  new PreparedStatementDataProviderHelper(url, p, "oracle.jdbc.driver.OracleDriver" );
    DataProviderRef dpr = new LocalDataProviderRef(dph);    
    fl = (FeatureLayer)mapj.getLayers().insertLayer(dpr, (TableDescHelper) tdh, 0, alias);
    
    if (query!=null) {
      // The builder class is created by reflection through its no-argument constructor and must
      // implement QueryBuilderExt. It gets the full query and the rectangle where clause, while
      // the table description above got the query with the rectangle marker removed.
      QueryBuilderExt qb = (QueryBuilderExt)Class.forName(jdbcTable.getMetadata().get("\\KOREM\\JDBC\\QueryBuilder")).newInstance();
      qb.setQuery(query);
      qb.setSearchWithinRectangleWhereClause(searchWithinRectangleWhereClause);
      fl.setQueryBuilder(qb);
    }
    return fl;
  }
}
