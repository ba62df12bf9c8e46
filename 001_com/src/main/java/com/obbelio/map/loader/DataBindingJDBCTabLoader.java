/*
 * Loads a layer that joins a geometry table with a separate JDBC data table. The constructor reads
 * the two table paths, the comma-separated binding column lists and any aggregation entries from
 * the table metadata. load validates these and loads each table through its own TabLoader into a
 * private scratch MapJ. It then wraps their provider and table-description helpers in data-binding
 * helpers and inserts the combined layer at index 0 of the caller's MapJ. The data table must
 * yield JDBC helpers and the geometry table TAB helpers, or the casts in load throw
 * ClassCastException.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.zalberio.dp.databinding.Aggregation;
import com.zalberio.dp.databinding.DataBindingDataProviderHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DataBindingJDBCTabLoader extends AbstractJDBCTabLoader {
	public static final String KEY_GEO_TABLE_PATH = "\\KOREM\\JDBC\\GeoTable";
	public static final String KEY_DATA_TABLE_PATH = "\\KOREM\\JDBC\\DataTable";
	public static final String KEY_GEO_COLUMNS = "\\KOREM\\JDBC\\GeoBindingColumns";
	public static final String KEY_DATA_COLUMNS = "\\KOREM\\JDBC\\DataBindingColumns";
	public static final String KEY_AGGREGATION_PREFIX = "\\KOREM\\JDBC\\Aggregation\\";
	public static final String VALIDATE_ERROR_MESSAGE = "Parameter required : ";
	protected String dataTablePath = null;
	protected String geoTablePath = null;
	protected String[] geoCols = null;
	protected String[] dataCols = null;
	protected String[][] aggregations = null;
	/**
	 * Scratch map that receives the intermediate "data" and "geo" layers, so only the bound layer
	 * is inserted into the caller's MapJ; it is reused by every load call on this instance.
	 */
	MapJ tempMapj = new MapJ();

	public DataBindingJDBCTabLoader(Table table) throws Exception  {
		super(table);
		//read the metadata
		geoTablePath = table.getMetadata().get(KEY_GEO_TABLE_PATH);
		dataTablePath = table.getMetadata().get(KEY_DATA_TABLE_PATH);
		geoCols = extractArray(table.getMetadata().get(KEY_GEO_COLUMNS));
		dataCols = extractArray(table.getMetadata().get(KEY_DATA_COLUMNS));
		String[] keys = table.getMetadata().getKeys();
		List aggregationList = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			// A matching key yields a pair of the text after the prefix and the key's value; for
			// example "\KOREM\JDBC\Aggregation\POP" with value "SUM" gives {"POP", "SUM"}.
			if(keys[i].indexOf(KEY_AGGREGATION_PREFIX) != -1){
				aggregationList.add(keys[i]);
			}
		}
		// With no aggregation keys this is a zero-length array, so the loops in validate and load
		// do nothing.
		aggregations = new String[aggregationList.size()][2];
		for (int i = 0; i < aggregationList.size(); i++) {
			String key = (String)aggregationList.get(i);
			aggregations[i][0] = key.substring(KEY_AGGREGATION_PREFIX.length());
			aggregations[i][1] = table.getMetadata().get(key);
		}
	}
	
	/**
	 * Tokens are trimmed after splitting, so " A , B " gives {"A", "B"}. StringTokenizer skips
	 * empty tokens between adjacent commas, a blank string gives an empty array, and null input
	 * returns null; validate rejects the last two.
	 */
	private String[] extractArray(String string){
		String[] list = null;
		if(string != null){
			StringTokenizer st = new StringTokenizer(string.trim(),",");
			list = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()){
				list[i] = st.nextToken().trim();
				i++;
			}		
		}
		return list;
	}
	
	/**
	 * Checks run in a fixed order, and only the first missing parameter is reported: data path,
	 * geo path, geo columns, data columns, then each aggregation name.
	 */
	private void validate() throws Exception{
		if(dataTablePath == null || dataTablePath.equals("")){
			throw new TabLoaderException(VALIDATE_ERROR_MESSAGE+KEY_DATA_TABLE_PATH);
		}
		if(geoTablePath == null || geoTablePath.equals("")){
			throw new TabLoaderException(VALIDATE_ERROR_MESSAGE+KEY_GEO_TABLE_PATH);
		}
		if(geoCols == null || geoCols.length == 0){
			throw new TabLoaderException(VALIDATE_ERROR_MESSAGE+KEY_GEO_COLUMNS);
		}
		if(dataCols == null || dataCols.length == 0){
			throw new TabLoaderException(VALIDATE_ERROR_MESSAGE+KEY_DATA_COLUMNS);
		}		
		for (int i = 0; i < aggregations.length; i++) {
			try {
				// The aggregation value must name a public field of the runtime class of
				// Aggregation.SUM, found by reflection. A name with no such field becomes a
				// TabLoaderException that carries the key, the bad value and the cause.
				Aggregation.SUM.getClass().getField(aggregations[i][1]);
			} catch (NoSuchFieldException e) {
				throw new TabLoaderException(VALIDATE_ERROR_MESSAGE+KEY_AGGREGATION_PREFIX+aggregations[i][0]+":"+aggregations[i][1],e);
			}
		}
	}
	
	public FeatureLayer load (MapJ mapj, String name) throws Exception {
		validate();
		// Both tables are loaded with whatever TabLoader the factory picks for them, and each
		// becomes a layer in tempMapj before its helpers are taken out.
		TabLoader dataLoader = TabLoaderFactory.createTabLoader(getTable(dataTablePath));
		FeatureLayer dataLayer = dataLoader.load(tempMapj, "data");
		JDBCDataProviderHelper jdbcdph = (JDBCDataProviderHelper) dataLayer.getDataProviderRef().getDataProviderHelper();
		JDBCTableDescHelper jdbctdh = (JDBCTableDescHelper)dataLayer.getTableDescHelper();
		
		TabLoader geoLoader = TabLoaderFactory.createTabLoader(getTable(geoTablePath));
		FeatureLayer geoLayer = geoLoader.load(tempMapj, "geo");
		
		TABDataProviderHelper tabdph = (TABDataProviderHelper) geoLayer.getDataProviderRef().getDataProviderHelper();
		TABTableDescHelper tabtdh = (TABTableDescHelper)geoLayer.getTableDescHelper();

		DataBindingDataProviderHelper dph = new DataBindingDataProviderHelper(tabdph, jdbcdph);
		DataBindingTableDescHelper tdh = new DataBindingTableDescHelper(tabtdh, jdbctdh, geoCols, dataCols);
		tdh.setReturnNonBoundTABRecord(false);
		for (int i = 0; i < aggregations.length; i++) {
			// validate has already confirmed each field exists, so this repeated reflective lookup
			// reads the Aggregation value registered for the column.
			tdh.addAggregation(aggregations[i][0], (Aggregation) Aggregation.SUM.getClass().getField(aggregations[i][1]).get(Aggregation.SUM));
		}
		
		return (FeatureLayer) mapj.getLayers().insertLayer(new LocalDataProviderRef(dph), tdh, 0, name);
	}
	
	
	/**
	 * A relative pathname is resolved against the folder of this loader's own table file; for
	 * example "geo/world.tab" next to /maps/x.tab becomes /maps/geo/world.tab. A ServerContext
	 * rooted at that file's folder then creates the table. The inherited table must be a
	 * PersistentTable for the cast to succeed.
	 */
	Table getTable(String pathname) throws Exception {
		File tableFile = new File(pathname);
		String parentFolderName = null;
        if (!tableFile.isAbsolute()) {	
        	parentFolderName = ((PersistentTable)jdbcTable).getFile().getParent();
        	tableFile = new File(parentFolderName, pathname);
        }		
		parentFolderName = tableFile.getParent();
		ServerContext context = new ServerContext(new File(parentFolderName)); 
		return context.getTableFactory().createTable(tableFile);
	}
	
}
