/*
 * Supplies the SQL Server variants of the data provider and table description helpers for
 * AbstractHelperCommand. populateValue reads the spatial column and spatial type after the
 * superclass has filled the shared fields. The factory methods then pass those fields to the
 * helpers. The spatial column is also reported as an extra column and read back from a TAB table's
 * metadata.
 */
package com.obbelio.map.geobase;

import com.obbelio.dp.sqlserver.SQLServerDataProviderHelper;
import com.obbelio.dp.sqlserver.SQLServerTableDescHelper;
import com.obbelio.dp.sqlserver.etc.SpatialType;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;

import java.util.Properties;

import org.apache.log4j.Logger;

public class SQLServerHelperCommand extends AbstractHelperCommand {

	private static Logger log = Logger.getLogger(SQLServerHelperCommand.class);

	/**
	 * Stays null until populateValue sees a non-blank spatialType property, and is passed as is to
	 * the table description helper.
	 */
	protected SpatialType spatialType;

	public SQLServerHelperCommand() {
		super();
		log.debug("new SQLServerHelperCommand()");
	}

	/**
	 * @see com.obbelio.map.geobase.AbstractHelperCommand#createDataProviderHelper()
	 */
	protected DataProviderHelper createDataProviderHelper() {
		log.debug("in createDataProviderHelper()");
		return new SQLServerDataProviderHelper(url, connectionProperties,
				driverClass);
	}

	/**
	 * @see com.obbelio.map.geobase.AbstractHelperCommand#createTableDescHelper()
	 */
	protected TableDescHelper createTableDescHelper() {
		log.debug("in createTableDescHelper()");
		return new SQLServerTableDescHelper(query, idColumns, spatialColumn,
				spatialType, renditionColumn, renditionType,
				labelRenditionColumn, labelRenditionType, coordSys, null);
	}

	/**
	 * @see com.obbelio.map.geobase.AbstractHelperCommand#populateValue()
	 */
	public void populateValue() throws Exception {
		super.populateValue();

		log.debug("in populateValue()");

		spatialColumn = properties.getProperty("spatialColumn");

		String spatialTypeValue = properties.getProperty("spatialType");
		// A missing, empty or whitespace-only value gives null instead of calling valueOf.
		spatialType = ((spatialTypeValue == null) || (spatialTypeValue.trim()
				.equals(""))) ? null : SpatialType.valueOf(spatialTypeValue);
	}

	public String[] getExtraColumns() {
		log.debug("getExtraColumns()");
		if (spatialColumn != null) {
			return new String[] { spatialColumn };
		} else {
			return new String[0];
		}
	}

	public void loadExtraColumns(Properties properties, MapInfoTable table) {
		log.debug("loadExtraColumns");
		String key = "spatialColumn";
		// Reads the same metadata key that RewriteTABFileCommand writes and puts it back under
		// spatialColumn. Nothing is added when the key is absent.
		String value = table.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
		if (value != null) {
			properties.put(key, value);
		}
	}
}
