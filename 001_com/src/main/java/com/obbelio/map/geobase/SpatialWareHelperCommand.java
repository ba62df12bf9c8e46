/*
 * Supplies the data provider and table description helpers from the sqlserversw package for
 * AbstractHelperCommand. populateValue adds the spatial column to the fields the superclass fills.
 * That column is reported as the only extra column and is restored from a TAB table's metadata.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwDataProviderHelper;
import com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwTableDescHelper;

import java.util.Properties;

public class SpatialWareHelperCommand extends AbstractHelperCommand {

	/**
	 * @see com.obbelio.map.geobase.AbstractHelperCommand#createDataProviderHelper()
	 */
	protected DataProviderHelper createDataProviderHelper() {
		return new SQLServerSpwDataProviderHelper(url, connectionProperties, driverClass);
	}
	
	/**
	 * @see com.obbelio.map.geobase.AbstractHelperCommand#createTableDescHelper()
	 */
	protected TableDescHelper createTableDescHelper() {
		// The table description is built from buildSelect() rather than the raw query, and takes
		// no spatial type.
		return new SQLServerSpwTableDescHelper(buildSelect(), idColumns,
						spatialColumn, renditionColumn, renditionType,
						labelRenditionColumn, labelRenditionType, coordSys);
	}

	/**
	 * @see com.obbelio.map.geobase.AbstractHelperCommand#populateValue()
	 */
	public void populateValue() throws Exception {
		super.populateValue();
		
		spatialColumn = properties.getProperty("spatialColumn");

	}

	public String[] getExtraColumns() {
		if (spatialColumn != null) {
		    return new String[] {spatialColumn};
		}
		else {
			return new String[0];
		}
	}
	
	public void loadExtraColumns(Properties properties, MapInfoTable table) {
		String key = "spatialColumn";
		// Absent metadata leaves properties unchanged.
		String value = table.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
		if (value != null) {
			properties.put(key,value);
		}
	}
}
