/*
 * Builds a TableInfo for a SQL Server query and wraps it so that its bounds are read from the data
 * itself. The first createTableInfo runs the helper's query only to get result-set metadata, then
 * passes that metadata to the second. The second keeps the ordinary columns, maps their JDBC types
 * and finds the primary-key positions among the kept columns. The resulting TableInfoImpl sits
 * behind a dynamic proxy: getBounds opens a new connection through the ConnectionBuilder and scans
 * every row's spatial value, and every other call goes to the TableInfoImpl. The builder must
 * therefore still give connections after creation.
 */
package com.obbelio.dp.sqlserver;

import com.obbelio.dp.sqlserver.etc.PerformanceOption;
import com.obbelio.dp.sqlserver.geom.GeometryUtils;
import com.obbelio.dp.sqlserver.util.ConnectionBuilder;
import com.obbelio.dp.sqlserver.util.TableInfoUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.InputStreamInStream;
import com.vividsolutions.jts.io.WKBReader;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class TableInfoFactory {

	private static Logger log = Logger.getLogger(TableInfoFactory.class);

	/**
	 * 
	 * @param helper the table description
	 * @param cb the connection builder
	 * @return the tableinfo
	 * @throws Exception something bad happened
	 */
	public static TableInfo createTableInfo(SQLServerTableDescHelper helper, ConnectionBuilder cb) throws Exception  {
		  
		log.debug("createTableInfo(SQLServerTableDescHelper helper, Connection connection)");
		String query = helper.getQuery();
		Connection connection = cb.getConnection();
		try {		
			// The statement is closed in the inner finally and the connection in the outer one, so
			// both are released even when the query or the metadata read throws.
			Statement st = connection.createStatement();
			try {
				// Only column metadata is needed, so a single row is enough, and the metadata is
				// used before the statement is closed.
				st.setMaxRows(1); // hint for the database
				log.debug("Building tableinfo with base query:" + query);
				ResultSet rs = st.executeQuery(query);
				// The returned proxy keeps no reference to this connection; its getBounds opens
				// its own.
				return createTableInfo(helper, cb, rs.getMetaData());
			} finally { 
				st.close();
			}
		} finally {
			connection.close();
		}
	}
	
	/**
	 * 
	 * @param helper the helper describing the table
	 * @param cb the connection builder
	 * @param meta the metadata of the result set to be returned
	 * @return the table info
	 * @throws Exception something bad happened
	 */
	
	public static TableInfo createTableInfo(SQLServerTableDescHelper helper, ConnectionBuilder cb, final ResultSetMetaData meta) throws Exception  {	   
      
      log.debug("createTableInfo(SQLServerTableDescHelper helper, ResultSet rs)");
  	  log.debug("Building tableinfo from a resultset");  

  	  // The query text itself is passed on as the table's name.
  	  String name = helper.getQuery();
      List pkNames = Arrays.asList(helper.getPrimaryKeyColumns());
      
      //Column names (filtered map, geometry and rendition)
      List pkIndexes = new ArrayList();
      List columnNames = new ArrayList();
      List types = new ArrayList();
      
      // JDBC columns are 1-based; types and columnNames are appended together, so entry j of one
      // always matches entry j of the other.
      for (int i = 1; i<= meta.getColumnCount(); i++) {
      	String  columnName = meta.getColumnName(i);
      	log.debug("columname=" + columnName );
      	if (includeColumn(columnName, helper)) {
      		log.debug("column type from resultsetmetadata:" + meta.getColumnTypeName(i));
      		types.add(new Integer(TableInfoUtil.toTableInfoType(meta.getColumnType(i))));
      		columnNames.add(columnName);
      	}
      }

     // Key positions index the filtered columnNames, not the result set. Example: columns ID,
     // GEOM, NAME with spatial column GEOM and key "id" give columnNames [ID, NAME] and pkIndexes
     // [0]. A key name with no matching column adds nothing, and a key name matching several
     // columns case-insensitively adds each of them.
     for (int i = 0; i< pkNames.size(); i++) {
      	String pkname = (String) pkNames.get(i);
      	for (int j = 0; j< columnNames.size(); j++) {
         String columnName = (String) columnNames.get(j);
      		if (pkname.equalsIgnoreCase(columnName)) {
               pkIndexes.add(new Integer(j));
      		   log.debug("id column columname=" + columnName);
      		}
      	}
      }

      // The column count passed here is the number of kept columns, not meta.getColumnCount().
      final TableInfo tableInfo = new TableInfoImpl(name,
                                            helper.getCoordSys(),
                                            (String[])columnNames.toArray(new String[0]),
                                            convert((Integer[])types.toArray(new Integer[0])),
                                            columnNames.size(),
                                            convert((Integer[])pkIndexes.toArray(new Integer[0])),
                                            false
                                         );
      
       
      // Wraps the helper's query as an aliased subquery and selects the spatial column as
      // well-known binary through SQL Server's STAsBinary(), which WKBReader can decode.
      final String bboxQuery = "select " + helper.getSpatialColumn() +
		".STAsBinary()" +
		" from (" + helper.getQuery() + ") alias";

      // create a proxy to get the bbox from SQL at rendering time
  	 TableInfo proxyTableInfo =	(TableInfo)Proxy.newProxyInstance(TableInfo.class.getClassLoader(), new Class[] { TableInfo.class}, new InvocationHandler() { 
		  // Dispatches on the method name only, so any interface method called getBounds, whatever
		  // its arguments, runs the full-table scan on every call.
		  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable { 
		      log.debug("tableInfo#invoke " + method.getName());
		      if (method.getName().equals("getBounds")) {
                WKBReader reader = new WKBReader();
                InputStream is = null;
				GrowingRectangle bbox = new GrowingRectangle();
                final Connection connection = cb.getConnection();
			    try {		
    				final Statement stmt = connection.createStatement();
    				try {	        				
                        ResultSet rs = stmt.executeQuery(bboxQuery);					
                        // Rows whose spatial value is SQL NULL return a null stream and are
                        // skipped without touching the rectangle.
                        while (rs.next()) { 
                            is = rs.getBinaryStream(1);
                            if (is == null) {
                                continue;
                            }
                            Geometry geometry = reader.read(new InputStreamInStream(is));
                                    
									// Each geometry's envelope is a point, a line or a closed
									// rectangle, and every one of its coordinates is fed to the
									// rectangle so that it grows to cover the envelope.
									Geometry bounds = geometry.getEnvelope();
									 
									 Coordinate[] coordinates = bounds.getCoordinates();
									 for (int i = 0; i < coordinates.length; i++) {
													Coordinate coordinate = coordinates[i];
													bbox.updateDimensions(coordinate);
									 }

                                    is.close();
									
            	        }
				    } finally {
						stmt.close();
				    }
			    } finally {
					connection.close();
				}    
				return bbox.getBounds();

		      } else if (method.getName().equals("validateColumnTypes")) {
		      		// just pass to TableInfoImpl
		      		try {
		      			// This branch forwards to the TableInfoImpl in the same way as the final
		      			// else branch.
		      			return method.invoke(tableInfo, args);
		      		} catch (InvocationTargetException e) {
		      			// The real exception from the TableInfoImpl is rethrown instead of the
		      			// reflection wrapper, so callers see the exception that interface method
		      			// declares rather than an undeclared-throwable wrapper from the proxy.
		      			throw e.getCause();
		      		}
		      } else  { 
					try {
						return method.invoke(tableInfo, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
		      }

		   }
		});
       
       return proxyTableInfo;  
      
   } 

    /**
     * Unboxes element by element; every Integer here was created with new Integer, so none is
     * null.
     */
    private static int[] convert(Integer[] objs) {
        int[] nats = new int[objs.length];
        for (int i=0; i<nats.length; i++) {
            nats[i] = objs[i].intValue();
        } 
        return nats;
    }

    /**
     * All comparisons ignore case, and a column is dropped if it matches either geometry alias,
     * the spatial, rendition or label-rendition column, or the toString() of any PerformanceOption
     * value.
     */
    private static boolean includeColumn(final String column, SQLServerTableDescHelper helper) {
		// excludes the geometry aliases, the spatial column and the rendition columns
		if (column.equalsIgnoreCase(GeometryUtils.GEOMETRY_ALIAS)) {
			return false;
		}
		if (column.equalsIgnoreCase(GeometryUtils.GEOMETRY_TYPE_ALIAS)) {
			return false;
		}
		if (column.equalsIgnoreCase(helper.getSpatialColumn()))  {
			return false;
		}
		if (column.equalsIgnoreCase(helper.getRenditionColumn()))  {
			return false;
		}

		if (column.equalsIgnoreCase(helper.getLabelRenditionColumn()))  {
			return false;
		}
		// excludes all other columns that are part of the table performance options
		for (PerformanceOption opt: PerformanceOption.values()) {
			if (column.equalsIgnoreCase(opt.toString()))  {
				return false;
			}
		}
		
		
		return true;
		
    }
}
