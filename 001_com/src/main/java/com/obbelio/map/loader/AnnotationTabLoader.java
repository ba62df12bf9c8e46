/*
 * Builds an annotation layer from a table whose metadata points to a second table file. The
 * referenced table is loaded through its own loader into a throwaway map, all of its columns are
 * fetched, and the result is copied into an annotation data provider. The new layer is inserted
 * into the caller's map and returned.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.Table;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AnnotationTabLoader implements TabLoader
{
	private static Log log = LogFactory.getLog(AnnotationTabLoader.class);
	private Table table = null;
	
	public AnnotationTabLoader(Table table) {
		this.table = table;
	}
	
	@Override
	public FeatureLayer load(MapJ mapj, String name) throws Exception
	{
		// The metadata entry names the backing table file; the cast below requires the wrapped
		// table to be a PersistentTable, whose directory is used to resolve that file.
		File jdbcFile = new File(table.getMetadata().get("\\KOREM\\JDBC\\Table"));
		Table jdbcTable = new ServerTableFactory(((PersistentTable) table).getFile().getParentFile())
			.createTable(jdbcFile);
		// A separate map keeps the base layer out of the caller's layer list.
		MapJ tempMapj = new MapJ();
		TabLoader tabLoader = TabLoaderFactory.createTabLoader(jdbcTable);
		FeatureLayer baseLayer = tabLoader.load(tempMapj, "");
		
		TableInfo info;
		try
		{
			info = baseLayer.getTableInfo();
		} catch (Exception e)
		{
			log.error(e);
			throw e;
		}
		
		List list = new ArrayList();
		for (int i = 0; i < info.getColumnCount(); i++)
			list.add(info.getColumnName(i));
		tempMapj.setNumericCoordSys(info.getCoordSys());
		FeatureSet fs = baseLayer.searchAll(list, new QueryParams(SearchType.mbr, true, true, false, true, true));
		TableInfoImpl tableInfo = new TableInfoImpl(fs.getTableInfo());

		AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(tableInfo);
		AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(name);

		LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
		// Inserting at index 0 puts the annotation layer first in the caller's layer list.
		FeatureLayer layer = (FeatureLayer) mapj.getLayers().insertLayer(dpr, atdh, 0, name);
		try
		{
			layer.addFeatureSet(fs);
			log.debug(" load annotation coordsys:" + layer.getTableInfo().getCoordSys().createMapBasicString());
		} finally
		{
			// The feature set is disposed even if adding it to the layer throws.
			fs.dispose();
		}
		
		return layer;
	}

}
