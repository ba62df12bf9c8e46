package com.obbelio.map.geobase;

import com.obbelio.dp.postgis.PostGISDataProviderHelper;
import com.obbelio.dp.postgis.PostGISTableDescHelper;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;

import java.util.Properties;

import org.apache.log4j.Logger;

public class PostGISHelperCommand extends AbstractHelperCommand{ 
 
    private static Logger log = Logger.getLogger(PostGISHelperCommand.class);

	public PostGISHelperCommand()
	{
		log.debug("new SQLServerHelperCommand()");
	}

	/**
	 * creates a new DataProviderHelper and returns it.
	 * @return the newly created DataProviderHelper.
	 */
	@Override
	protected DataProviderHelper createDataProviderHelper()
	{
		log.debug("in createDataProviderHelper()");
		return new PostGISDataProviderHelper(url, connectionProperties, driverClass);
	}

	/**
	 * creates a new TableDescHelper and returns it.
	 * @return the newly created TableDescHelper.
	 */
	@Override
	protected TableDescHelper createTableDescHelper()
	{
		log.debug("in createTableDescHelper()");
		return new PostGISTableDescHelper(query, idColumns, spatialColumn, renditionColumn, renditionType, labelRenditionColumn, labelRenditionType, coordSys);
	}

	/**
	 * populates internal values from the properties field.
	 */
	@Override
	public void populateValue() throws Exception 
	{
		super.populateValue();
		log.debug("in populateValue()");
		spatialColumn = properties.getProperty("spatialColumn");
	}

	/**
	 * returns a String[] containing the names of the spatial columns
	 * used by this implementation.
	 * @return a String[] containing the names of the spatial columns
	 * used by this implementation. The String[] should be either non-null
	 * and have a length of 0 (to indicate no spatial columns) or
	 * a String[] containing the spatial columns names.
	 */
	@Override
	public String[] getExtraColumns()
	{
		log.debug("getExtraColumns()");
		if (spatialColumn != null)
		{
			return new String[] {spatialColumn};
		}
		else
		{
			return new String[] {};
		}
	}

	/**
	 * Loads the extra properties needed by this implementation 
	 * 
	 *
	 * @param properties the properties to fill.
	 * @param table the MapInfoTable to load properties from.
	 */
	@Override
	public void loadExtraColumns(Properties properties, MapInfoTable table)
	{
		log.debug("loadExtraColumns");
		String key = "spatialColumn";

		String value = table.getMetadata().get( "\\KOREM\\JDBC\\SpatialColumn" );
		if (value != null)
		{
			properties.put( key, value);
		}
	}

}
