package com.obbelio.map.geobase;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.loader.TabLoader;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class defines a Struts Action intended for the creation of a KML file
 * from a MapInfo table definition. It currently loads the table's features
 * and traverses them; the KML output itself is not produced yet.
 */
public class CreateKMLAction extends Action {
  // Initialize the logger facility
  private static Log log = LogFactory.getLog(CreateKMLAction.class);

  /**
   * Method executed when a user invoke 'createKMLAction' link. Executes the
   * logic to start the creation of the KML.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    try {
      // Get the map root
      String root = URLDecoder.decode(request
          .getParameter("root"), "utf-8");
      // Get Table reference
      String tablePath = RootReference.getAbsolutePath(root, request
          .getParameterValues("params")[0]);
      log.info("Initiating KML generation for table: " + tablePath);
      // get the a FeatureSet from the initial table
      FeatureSet fs = getTableFeatureSet(tablePath);
      // Traverse the FeatureSet
      Feature feature = fs.getNextFeature();
      while (feature != null) {
        // Get the feature geometry
        Geometry miGeometry = feature
            .getGeometry();
        // Vector geometries are meant to be converted into a JTS geometry
        // representation.
        if (miGeometry instanceof VectorGeometry) {
          // TODO:
        }
        // Advance to next feature and loop back
        feature = fs.getNextFeature();
      }
    } catch (Exception e) {
      log.error("KML generation failed", e);
      throw e;
    }
    return mapping.findForward("success");
  }

  /**
   * Create a FeatureSet given the table path
   */
  private FeatureSet getTableFeatureSet(String tablePath) {
    ServerContext serverContext = new ServerContext();
    MapJ mapj = new MapJ();
    try {
      // Get the Table
      Table table = serverContext.getTableFactory().createTable(
          new File(tablePath));
      // Get the Table Loader factory
      TabLoader loader = TabLoaderFactory.createTabLoader(table);
      FeatureLayer layer = loader.load(mapj, table.toString());
      // Table Info
      List columnList = getDataColumnsNames(layer
          .getTableInfo());
      // Feature set
      return createFeatureSet(layer, columnList);
    } catch (Exception e) {
      throw new IllegalStateException("Unable to load table: " + tablePath, e);
    }
  }

  /**
   * Get the column names associated with the FeatureLayer
   * 
   */
  private List getDataColumnsNames(TableInfo tableInfo) throws Exception {
    List l = new LinkedList();
    for (int i = 0; i < tableInfo.getColumnCount(); i++) {
      // Add each column name to the list
      l.add(tableInfo.getColumnName(i));
    }
    // HACK! To discard the MapInfo_ID column. 
    // TODO: Better way to avoid this is to create a new QueryParams class to accept
    // Discard certain columns when querying
    l.remove("MapInfo_ID");
    return l;
  }

  /**
   * Searches all features of the layer, with geometry, primary key and
   * rendition, over its data columns.
   * 
   * @param featureLayer
   * @param columnList
   * @return
   * @throws Exception
   */
  FeatureSet createFeatureSet(FeatureLayer featureLayer, List columnList)
      throws Exception {
    log.debug("    Creating FeatureSet");
    // TODO: Externalize this class QueryParams
    QueryParams QUERY_PARAMS = new QueryParams();
    QUERY_PARAMS.setGeometry(true);
    QUERY_PARAMS.setLabelPoint(false);
    QUERY_PARAMS.setPrimaryKey(true);
    QUERY_PARAMS.setRaster(false);
    QUERY_PARAMS.setRendition(true);
    QUERY_PARAMS.setSearchType(SearchType.mbr);
    List dataColumns = getDataColumnsNames(featureLayer
        .getTableInfo());
    FeatureSet fs = null;
    fs = featureLayer.searchAll(dataColumns, QUERY_PARAMS);
    return fs;
  }

  /**
   * Intended to convert MapInfo Dp (Data Provider) Geometry representation
   * into JTS Geometry compatible format. Not implemented yet: always returns
   * null.
   */
  public static com.vividsolutions.jts.geom.Geometry convertToJTSGeometry(Geometry mapInfoGeometry) throws Exception{
    // Create the vividsolutions geometry factory
    GeometryFactory geomFactory = new GeometryFactory();
    return null;
  }
}
