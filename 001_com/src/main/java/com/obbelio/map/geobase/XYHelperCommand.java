/*
 * Supplies the XY variant of AbstractHelperCommand: it builds an XYDataProviderHelper from url,
 * connectionProperties and driverClass, and an XYTableDescHelper that reads point positions from
 * an x and a y column. The column names come from the xcolumn and ycolumn properties, which
 * loadExtraColumns fills from a MapInfoTable's metadata and populateValue copies into fields.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.dp.jdbc.xy.XYTableDescHelper;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.xy.XYDataProviderHelper;

import java.util.Properties;

public class XYHelperCommand extends AbstractHelperCommand {
	@Override
	protected DataProviderHelper createDataProviderHelper() {
		return new XYDataProviderHelper(url, connectionProperties, driverClass);
	}

	@Override
	protected TableDescHelper createTableDescHelper() {
		return new XYTableDescHelper(buildSelect(), idColumns, xColumn,
				yColumn, renditionColumn, renditionType, renditionColumn,
				labelRenditionType, coordSys);
	}

	public XYHelperCommand() {
		super();
	}

	public void populateValue() throws Exception {
		super.populateValue();
		xColumn = properties.getProperty("xcolumn");
		yColumn = properties.getProperty("ycolumn");
	}

	public String[] getExtraColumns() {
		// Only xColumn is tested, so a set xcolumn with no ycolumn yields a two-element array
		// whose second entry is null.
		if (xColumn != null) {
			return new String[] { xColumn, yColumn };
		}
		return new String[0];
	}

	public void loadExtraColumns(Properties properties, MapInfoTable table) {
		String key = "xcolumn";
		String value = table.getMetadata().get("\\KOREM\\JDBC\\XY\\XColumn");
		if (value != null) {
			properties.put(key, value);
		}
		key = "ycolumn";
		value = table.getMetadata().get("\\KOREM\\JDBC\\XY\\YColumn");
		if (value != null) {
			properties.put(key, value);
		}
	}

}
