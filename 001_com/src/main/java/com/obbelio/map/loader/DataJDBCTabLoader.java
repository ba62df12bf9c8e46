/*
 * Inserts a layer read directly from a JDBC source at index 0 of the given MapJ, using the
 * connection and table settings inherited from the base loader.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Table;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataJDBCTabLoader extends AbstractJDBCTabLoader 
{
	private static Log log = LogFactory.getLog(DataJDBCTabLoader.class);
	
	public DataJDBCTabLoader(Table jdbcTable) throws Exception {
		super(jdbcTable);
	}

	public FeatureLayer load (MapJ mapj, String name) throws Exception
	{
		FeatureLayer layer = null;
		
		TableDescHelper tdHelper;
		try {
			// When a query is set it takes precedence, and table, quotes and owner are ignored.
			if (query != null)
				tdHelper = new JDBCTableDescHelper(query);
			else
				tdHelper = new JDBCTableDescHelper(table, quotes, owner);
		} catch (IllegalArgumentException e) {
			// Invalid arguments are logged and rethrown, so no layer is inserted without a table
			// description helper.
			log.error("", e);
			throw e;
		}
		DataProviderHelper dpHelper = null;
					
		Properties properties = new Properties();
		// User and password are added only when non-empty, so blank credentials are left out of
		// the connection properties passed to the driver.
		if (user != null && !user.equals(""))
			properties.setProperty("user", user);
		if (password != null && !password.equals("") )
			properties.setProperty("password", password);
		dpHelper = new JDBCDataProviderHelper(url, properties, driver);

		LocalDataProviderRef ref = new LocalDataProviderRef(dpHelper);
		// The new layer goes in at index 0 of the map's layer list under the caller's name.
		layer = (FeatureLayer)mapj.getLayers().insertLayer(ref, tdHelper, 0, name);

		return layer;
	}

}
