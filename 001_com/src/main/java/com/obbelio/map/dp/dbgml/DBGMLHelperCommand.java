/*
 * Builds DBGML table-description and data-provider helpers from a Properties set, adding a spatial
 * column and four extent column names to what the base command reads. loadExtraColumns copies
 * those names from a MapInfo table's metadata into properties, and populateValue reads them back
 * into fields. The create methods therefore see these columns only after populateValue has run.
 */
package com.obbelio.map.dp.dbgml;

import com.obbelio.map.geobase.AbstractHelperCommand;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;

import java.util.Properties;

/**
 * Command pattern class that returns a DataProviderHelper or TableDescHelper
 * built from the given properties.
 */
public class DBGMLHelperCommand extends AbstractHelperCommand {

    /**
     * The four extent column names stay null until populateValue runs, and again whenever their
     * keys are absent.
     */
    String xMinColumn = null;

    String yMinColumn = null;

    String xMaxColumn = null;

    String yMaxColumn = null;

    protected TableDescHelper createTableDescHelper() {
        // The extent columns are passed as they stand, so any of them may be null here.
        tableDescHelper = new DBGMLTableDescHelper(
                buildSelect(), idColumns, spatialColumn,
                xMinColumn, yMinColumn, xMaxColumn, yMaxColumn,
                renditionColumn, renditionType,
                labelRenditionColumn, labelRenditionType, coordSys
        );
        return tableDescHelper;
    }

    protected DataProviderHelper createDataProviderHelper() {
        dataProviderHelper = new DBGMLDataProviderHelper(url, connectionProperties, driverClass);
        return dataProviderHelper;
    }

    public void populateValue() throws Exception {
        // Base values are read first; spatialColumn is then replaced from properties, and becomes
        // null if the key is missing.
        super.populateValue();

        spatialColumn = properties.getProperty("spatialColumn");
        xMinColumn = properties.getProperty("xMinColumn");
        yMinColumn = properties.getProperty("yMinColumn");
        xMaxColumn = properties.getProperty("xMaxColumn");
        yMaxColumn = properties.getProperty("yMaxColumn");
    }

	public String[] getExtraColumns() {
		// Only spatialColumn is tested, so the five-element array may still hold null extent
		// names.
		if (spatialColumn != null) {
		  return new String[] { spatialColumn, xMinColumn, yMinColumn, xMaxColumn, yMaxColumn };
		} else {
		  return new String[0];
		}
	}

	/**
	 * Writes the property keys that populateValue reads. If a metadata lookup yields null,
	 * that key is left unset.
	 */
	public void loadExtraColumns(Properties properties, MapInfoTable table) {
		String key = "xMinColumn";
    String value = table.getMetadata().get("\\KOREM\\JDBC\\DBGML\\XMinColumn");
    if (value != null) properties.put(key, value);
    key = "xMaxColumn";
    value = table.getMetadata().get("\\KOREM\\JDBC\\DBGML\\XMaxColumn");
    if (value != null) properties.put(key, value);
    key = "yMinColumn";
    value = table.getMetadata().get("\\KOREM\\JDBC\\DBGML\\YMinColumn");
    if (value != null) properties.put(key, value);
    key = "yMaxColumn";
    value = table.getMetadata().get("\\KOREM\\JDBC\\DBGML\\YMaxColumn");
    if (value != null) properties.put(key, value);
    key = "spatialColumn";
    // Unlike the four extent keys, this metadata key has no DBGML segment.
    value = table.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn");
    if (value != null) properties.put(key, value);

	}

}
