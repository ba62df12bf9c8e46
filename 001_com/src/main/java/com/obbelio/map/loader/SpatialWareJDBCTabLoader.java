/*
 * Creates a MapJ feature layer that reads a SQL Server SpatialWare table over JDBC, with
 * connection and table settings taken from the table's metadata. The constructor reads the spatial
 * column name, and load builds a table description from either the custom query, with its
 * placeholder removed, or the table name. It then picks a data-provider helper by URL or host,
 * inserts the layer at position 0, and for a custom query attaches a query builder created from a
 * class named in the metadata, so later spatial searches are rebuilt from that query and its
 * rectangle where-clause template.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Table;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwDataProviderHelper;
import com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TabLoader for JDBC connections.
 */
public class SpatialWareJDBCTabLoader extends AbstractJDBCTabLoader {

	private static Log log = LogFactory.getLog(SpatialWareJDBCTabLoader.class);

	String spatialColumn;

	String instance;

	/**
	 * Constructor.
	 * @param jdbcTable
	 * @throws Exception 
	 */
	public SpatialWareJDBCTabLoader(Table jdbcTable) throws Exception {
		super(jdbcTable);

		//Build the JDBC specific information

		spatialColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
		
		instance = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Instance");

	}

	/**
	 * @see com.obbelio.map.loader.TabLoader#load(com.zalberio.mapj.MapJ, java.lang.String)
	 */
	@Override
	public FeatureLayer load(MapJ mapj, String name) throws Exception {

		TableDescHelper tdHelper = null;
		FeatureLayer layer = null;

		try {
			if (query != null) {
				//Remove the placeholder information
				String simpleQuery =
					AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query);
				// The rendition column and type are passed only when both are set; otherwise no
				// rendition column and RenditionType.none.
				tdHelper =
					new SQLServerSpwTableDescHelper(
						simpleQuery,
						idColumns,
						spatialColumn,
						(renditionColumn != null && renditionType != null) ? renditionColumn : null,
						(renditionColumn != null && renditionType != null) ? renditionType : RenditionType.none,
						null,
						RenditionType.none,
						coordSys);

			} else {
				tdHelper =
					new SQLServerSpwTableDescHelper(
						table,
						user,
						quotes,
						idColumns,
						spatialColumn,
						(renditionColumn != null && renditionType != null) ? renditionColumn : null,
						(renditionColumn != null && renditionType != null) ? renditionType : RenditionType.none,
						null,
						RenditionType.none,
						coordSys);

			}
		} catch (java.lang.IllegalArgumentException e) {
			// The error is logged before being rethrown, so the caller still sees the original
			// exception.
			log.error("", e);
			throw e;
		}
		DataProviderHelper dpHelper = null;
		Properties properties = new Properties();
		// User and password are added only when non-empty, so blank values never reach the driver.
		if (user != null && !user.equals("")) {
			properties.setProperty("user", user);
		}
		if (password != null && !password.equals("")) {
			properties.setProperty("password", password);
		}
		
		// A jdbc:mipool: URL always uses the URL form; otherwise host and port take precedence,
		// and Integer.parseInt throws NumberFormatException on a non-numeric port.
		if (url != null && url.startsWith("jdbc:mipool:")) {
			dpHelper =
				new SQLServerSpwDataProviderHelper(url, properties, driver);
		}
		else if (host != null && port!=null) {
			dpHelper =
				new SQLServerSpwDataProviderHelper(host, Integer.parseInt(port), user, password, driver);
		} else{
			dpHelper =
				new SQLServerSpwDataProviderHelper(url,
					properties,
					driver);
		}
		
		LocalDataProviderRef ref = new LocalDataProviderRef(dpHelper);
		layer = (FeatureLayer) mapj.getLayers().insertLayer(ref, tdHelper, 0, name);

		
		if (query != null) {
			// create an individual query builder for each layer
			QueryBuilderExt qb = (QueryBuilderExt) Class.forName(
			jdbcTable.getMetadata().get("\\KOREM\\JDBC\\QueryBuilder")).newInstance();
			qb.setQuery(query);
			qb.setSearchWithinRectangleWhereClause(searchWithinRectangleWhereClause);
			layer.setQueryBuilder(qb);
		}
		
		return layer;
	}

}
