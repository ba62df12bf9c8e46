/*
 * Adds an Oracle Spatial table to a MapJ map as a feature layer. The constructor reads the
 * geometry column and database instance from the table's metadata. load builds a table descriptor
 * and a data provider for the connection, then inserts the layer at index 0. For a query-backed
 * table it also attaches a query builder.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Table;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleSpatialJDBCTabLoader extends AbstractJDBCTabLoader {
	private static Log log = LogFactory.getLog(OracleSpatialJDBCTabLoader.class);

	String spatialColumn;

	String instance;

	public OracleSpatialJDBCTabLoader(Table jdbcTable) throws Exception {
		super(jdbcTable);
		spatialColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
		instance = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Instance");
	}

	public FeatureLayer load(MapJ mapj, String name) throws Exception {
		FeatureLayer layer = null;
		TableDescHelper tdHelper = null;
		try {
			// A rendition column is passed only when both it and its type are set; otherwise
			// rendition is none.
			if (query != null) {
				// The query marker is stripped for the descriptor, while the query builder
				// attached below gets the query as stored.
				tdHelper = new OraSoTableDescHelper(AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query),
						idColumns, spatialColumn, ((renditionColumn != null && renditionType != null) ? renditionColumn
								: null), ((renditionColumn != null && renditionType != null) ? renditionType
								: RenditionType.none), null, RenditionType.none, coordSys, 2);
			} else {
				tdHelper = new OraSoTableDescHelper(table, quotes, idColumns, spatialColumn,
						((renditionColumn != null && renditionType != null) ? renditionColumn : null),
						((renditionColumn != null && renditionType != null) ? renditionType : RenditionType.none),
						null, RenditionType.none, coordSys, 2, owner);
			}
		} catch (IllegalArgumentException e) {
			// When the descriptor cannot be built, the error is logged and rethrown.
			log.error("", e);
			throw e;
		}
		DataProviderHelper dpHelper = null;
		Properties properties = new Properties();
		// Empty user or password strings are left out of the connection properties.
		if (user != null && !user.equals(""))
			properties.setProperty("user", user);
		if (password != null && !password.equals(""))
			properties.setProperty("password", password);
		// Host and port together select a thin-driver connection to the named instance, and a
		// non-numeric port throws NumberFormatException; otherwise url, properties and driver are
		// used.
		if (host != null && port != null) {

			dpHelper = new OraSoDataProviderHelper(host, Integer.parseInt(port), instance, user, password,
					DriverType.thin);
		} else {
			dpHelper = new OraSoDataProviderHelper(url, properties, driver);
		}
		LocalDataProviderRef ref = new LocalDataProviderRef(dpHelper);
		layer = (FeatureLayer) mapj.getLayers().insertLayer(ref, tdHelper, 0, name);
		if (query != null) {
			// The builder class named in metadata is created through its no-argument constructor
			// and must implement QueryBuilderExt, or the cast throws ClassCastException.
			QueryBuilderExt qBuilder = (QueryBuilderExt) Class.forName(
					jdbcTable.getMetadata().get("\\KOREM\\JDBC\\QueryBuilder")).newInstance();
			qBuilder.setQuery(query);
			qBuilder.setSearchWithinRectangleWhereClause(searchWithinRectangleWhereClause);
			layer.setQueryBuilder(qBuilder);
		}
		return layer;
	}
}
