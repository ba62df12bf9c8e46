package com.obbelio.map.geobase;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;

import java.util.Properties;

/**
 * <code>OraSpatialHelperCommand</code> est un peu moins generique
 * que son classe Parent HelperCommand car il on ne peut pas deduire 
 * comme les autres controleurs. Il a des particularites.
 * <b>Particularites:</b><br>
 * - Il doit savoir quoi selectionner en plus de le requete 
 * utilisateur afin de definir la geometrie, il l'a donc comme variable 
 * interne.
 *  
 * Vous devez utiliser la factory (AbstractHelperCommand.createHelperCommand(<code>nameClass</code>))
 * pour creer un helper command. Il sera parametrer via la meme facttory. Le reste de 
 * l'implementation suit le parent sans reelle particularite par rapport a la classe
 * qu'il extends
 * 
 */
public class OraSpatialHelperCommand extends AbstractHelperCommand{

	private void setDataProvider(String host, int port, String sid, String user, String pwd, DriverType driverType, String driverClass)
	{
		dataProviderHelper = new OraSoDataProviderHelper(host, port, sid, user, pwd, driverType, driverClass);
	
	}

	@Override
	protected DataProviderHelper createDataProviderHelper()
	{
		return new OraSoDataProviderHelper(url, connectionProperties, driverClass);
	}

	@Override
	protected TableDescHelper createTableDescHelper()
	{
		return new OraSoTableDescHelper(query, idColumns, spatialColumn, renditionColumn, renditionType, labelRenditionColumn, labelRenditionType, coordSys, dimension);	
	}

	@Override
	public void populateValue() throws Exception 
	{
		super.populateValue();
		spatialColumn = properties.getProperty("spatialColumn");
	}

	@Override
	public String[] getExtraColumns()
	{
		if (spatialColumn != null)
		{
			return new String[] {spatialColumn};
		}
		else
		{
			return new String[] {};
		}
	}

	@Override
	public void loadExtraColumns(Properties properties, MapInfoTable table)
	{
		String key = "spatialColumn";

		String value = table.getMetadata().get( "\\KOREM\\JDBC\\SpatialColumn" );
		if (value != null)
		{
			properties.put( key, value);
		}
	}

}
