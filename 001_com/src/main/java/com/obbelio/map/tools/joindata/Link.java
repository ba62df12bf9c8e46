/*
 * Describes a live join between a geographic table and a data table as table metadata, previews
 * the joined rows and writes the description to a .TAB file. getJoinTable builds the metadata from
 * the command's geoTable, dataTable and id fields. getSample loads that table as a layer through a
 * TabLoader, builds the column list with getDataColumnsNames and reads rows with the query
 * settings fixed in the constructor. save calls getJoinTable in its persistent form and writes it
 * to disk.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.loader.DataBindingJDBCTabLoader;
import com.obbelio.map.loader.TabLoader;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.DataBindingPersistentTable;
import com.obbelio.map.om.DataBindingTable;
import com.obbelio.map.om.Table;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.databinding.DataBindingDataProviderHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Link extends AbstractJoinCommand{

	/**
	 * Shared by every search this command runs, so it must be fully set up in the constructor
	 * before getSample is called.
	 */
	QueryParams QUERY_PARAMS = new QueryParams();
	DoublePoint NULL_DOUBLE_POINT = new DoublePoint(0,0); 
	
	
	CoordSys coordSys;
	FeatureLayer geoLayer;

	public Link() {
		// Geometry, primary keys and renditions are fetched; label points and raster are not. The
		// search matches on bounding rectangles.
		QUERY_PARAMS.setGeometry(true);
		QUERY_PARAMS.setLabelPoint(false);
		QUERY_PARAMS.setPrimaryKey(true);
		QUERY_PARAMS.setRaster(false);
		QUERY_PARAMS.setRendition(true);
		QUERY_PARAMS.setSearchType(SearchType.mbr);
	}
	
	@Override
	public List getSample(int maximum) throws Exception {
		Table table = getJoinTable(false);
		FeatureLayer layer = getLayer(table);
		
		List dataColumns = getDataColumnsNames(layer);

		List sample = new ArrayList(5);
		List allColumns = getColumnsNames(dataColumns);
		sample.add(allColumns);

		FeatureSet fs = layer.searchAll(dataColumns,QUERY_PARAMS );
		try{
		// Trace with maximum 2 and features a, empty, b: i=0 adds a, the empty row sets i back to
		// 0 so the loop runs again at 1, b is added and i reaches 2. The result is header, a, b.
		for (int i=0; i<maximum; i++) {
			Feature f = fs.getNextFeature();
			if (f == null) {
				return sample;
			}
			List values = getValues(f);
			if (values != null && values.size() > 0) {
				sample.add(values);
			} else {
				// empty rows do not count towards the maximum
				i--;
			}
		}
		}finally{
		// Releases the feature set on every path, including the early return and any exception
		// from getValues.
		fs.dispose();
		}
		
		return sample;
	}
	
	/**
	 * Both table kinds get the same five metadata entries. Persistent is used only by save,
	 * non-persistent only by the preview.
	 */
	DataBindingTable getJoinTable(boolean persistent) {
		DataBindingTable dataBindingTable = null;
		if (persistent) {
			dataBindingTable = new DataBindingPersistentTable();
		} else {
			dataBindingTable = new DataBindingTable();
		}

		String tableName = this.geoTable;
		dataBindingTable.getMetadata().add("\\KOREM\\JDBC\\GeoTable", tableName);

		tableName = this.dataTable;
		dataBindingTable.getMetadata().add("\\KOREM\\JDBC\\DataTable",
				tableName);

		
		 
		dataBindingTable.getMetadata().add("\\KOREM\\JDBC\\GeoBindingColumns",
				this.geoTableId);

		
		dataBindingTable.getMetadata().add("\\KOREM\\JDBC\\DataBindingColumns",
				this.dataTableId);

		dataBindingTable.getMetadata().add("\\KOREM\\JDBC\\Loader",
				DataBindingJDBCTabLoader.class.getName());

		return dataBindingTable;
	}

	/**
	 * Lists every geo column, then each data column except the binding columns. A data column
	 * whose name also exists in the geo table is prefixed with the data table name.
	 */
	List getDataColumnsNames(FeatureLayer layer) throws Exception {
		List l = new LinkedList();

		DataBindingTableDescHelper tdh = (DataBindingTableDescHelper) layer
				.getTableDescHelper();

		DataBindingDataProviderHelper dph = (DataBindingDataProviderHelper)layer.getDataProviderRef().getDataProviderHelper();

		// A fresh MapJ holds the two side layers, so this lookup adds nothing to the command's own
		// map.
		MapJ mapj = new MapJ();
		FeatureLayer geoLayer = (FeatureLayer) mapj.getLayers().addLayer(
				new LocalDataProviderRef(dph.getGeoDataProviderHelper()), tdh.getTABTableDescHelper(),
				"geo");
		TableInfo geoTableInfo = geoLayer.getTableInfo();

		FeatureLayer dataLayer = (FeatureLayer) mapj.getLayers().addLayer(
				new LocalDataProviderRef(dph.getJoinDataProviderHelper()),
				tdh.getBindTableDescHelper(), "data");
		TableInfo dataTableInfo = dataLayer.getTableInfo();

		List tabColumns = Arrays.asList(tdh.getTABJoinColumns());
		List dataBindingColumns = Arrays.asList(tdh.getBindJoinColumns());
		for (int i = 0; i < geoTableInfo.getColumnCount(); i++) {
			String column = geoTableInfo.getColumnName(i);
			l.add(column);
		}

		for (int i = 0; i < dataTableInfo.getColumnCount(); i++) {

			String column = dataTableInfo.getColumnName(i);

			// Binding columns are dropped because they only hold the join key.
			if (dataBindingColumns.contains(column)) {
				continue;
			}

			// qualify data columns whose name clashes with a geo column
			if (geoTableInfo.getColumnIndex(column) != -1) {
				// For example, with geo columns ID and NAME, and data columns ID (binding), NAME
				// and POP, the list becomes ID, NAME, <dataTableName>.NAME, POP.
				column = dataTableInfo.getName() + "." + column;
			}
			l.add(column);
		}

		return l;
	}

	List getColumnsNames(List columns) throws Exception {
		return new ArrayList(columns);
	}

	
	/**
	 * Copies the attributes in index order. A NullPointerException during the copy is reported as
	 * a checked Exception with a fixed message.
	 */
	List getValues(Feature f) throws Exception {
		List dataValues = new ArrayList();
		try {
			
		
			for (int i=0; i<f.getAttributeCount(); i++) {
				dataValues.add(f.getAttribute(i));
			}

			return dataValues;
		} catch (NullPointerException e) {
			throw new Exception("null value in descriptive data");
		}
	}

	String getGeometryDescription(Feature f) throws Exception {
		throw new UnsupportedOperationException();
	}

	FeatureLayer getLayer(Table table) throws Exception {
		FeatureLayer layer = null;
		TabLoader loader = TabLoaderFactory.createTabLoader(table);
		// table.toString() becomes the layer name, and the layer is added to the command's mapj.
		layer = loader.load(mapj, table.toString());

		return layer;
	}

	@Override
	public Table save() throws Exception {
		String nativePathname = this.newTable;
		DataBindingPersistentTable table = (DataBindingPersistentTable)getJoinTable(true);

		// The check ignores case: "roads" becomes "roads.TAB", while "roads.tab" is kept as it is.
		if (!nativePathname.toUpperCase().endsWith(".TAB")) {
			nativePathname = nativePathname + ".TAB";
		}

		table.setFile(new File(nativePathname));

		table.write();

		return table;

	}

	@Override
	public void _save() throws Exception {
		
	}
}
