/*
 * Loads a PostGIS-backed JDBC table as a feature layer. The constructor reads the spatial column
 * from the table metadata. load then combines it with the query, ID columns, rendition settings,
 * coordinate system, URL, credentials and driver from the base loader. The new layer is inserted
 * at index 0 of the MapJ under the given alias.
 */
package com.obbelio.map.loader;

import com.obbelio.dp.postgis.PostGISDataProviderHelper;
import com.obbelio.dp.postgis.PostGISTableDescHelper;
import com.obbelio.map.om.Table;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PostGISJDBCTabLoader extends AbstractJDBCTabLoader  {

  private static Log log = LogFactory.getLog(PostGISJDBCTabLoader.class);

  String spatialColumn;
  String instance;
  
  public PostGISJDBCTabLoader(Table jdbcTable) throws Exception {
    super(jdbcTable);
    log.debug("new PostGISJDBCTabLoader(Table jdbcTable)");
    spatialColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
    instance = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Instance");
  }

  public FeatureLayer load(MapJ mapj,String alias) throws Exception {
	  
    log.debug("in PostGISJDBCTabLoader.load");
    FeatureLayer fl = null;
    TableDescHelper tdh = null;
    
    try {
      // The search-within-rectangle marker is stripped from the query first. The rendition column
      // is used only when a rendition type is also set; otherwise rendition is none.
      tdh = new PostGISTableDescHelper(
          AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query),
                   idColumns,
                   spatialColumn,
                   (renditionColumn!=null && renditionType!=null)?renditionColumn:null,
                   (renditionColumn!=null && renditionType!=null)?renditionType:RenditionType.none,
                   null,
                   RenditionType.none,
                   coordSys 
                   ); 
    } catch (IllegalArgumentException e) {
      // The error is logged and rethrown, so no layer is inserted.
      log.error("",e);
      throw e;
    }
    DataProviderHelper dph = null;
    
    // A null or empty user or password is left out of the connection properties rather than sent
    // as an empty string.
    Properties p = new Properties();
    if(user!=null && !user.equals(""))
      p.setProperty("user",user);
    if(password!=null && !password.equals(""))
      p.setProperty("password",password);

    dph =  new PostGISDataProviderHelper(url, p, driver);
    DataProviderRef dpr = new LocalDataProviderRef(dph);
    fl = (FeatureLayer)mapj.getLayers().insertLayer(dpr, tdh, 0, alias);
    return fl;
  }
}
