/*
 * Rebuilds a saved selection as a layer in the caller's map. The source table that the selection
 * points to is loaded through its own TabLoader into a separate MapJ. Then n primary keys are read
 * from a serialized file named in the selection metadata. Each key becomes one tuple, matched by
 * equality on the source layer's primary-key columns. The features found this way are added to a
 * new annotation layer inserted at the top of the caller's map.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SelectionTabLoader implements TabLoader {

	/**
	 * Shared search options: the mbr search type with all five boolean options set to true.
	 */
	private static final QueryParams QUERY_PARAMS = new QueryParams(SearchType.mbr, true, true, true, true, true);

	private SelectionTable selectionTable;

	/**
	 * Constructor.
	 */
	public SelectionTabLoader(Table selectionTable) throws Exception {
		this.selectionTable = (SelectionTable) selectionTable;
	}

	/**
	 * Loads the .tab file into MapJ.
	 * @see com.obbelio.map.loader.TabLoader#load(com.zalberio.mapj.MapJ, java.lang.String)
	 */
	@Override
	public FeatureLayer load(MapJ mapj, String name) throws Exception {
		//The data is taken from an existing dataset, so the source table is loaded
		//from the path stored in the selection.
		Workspace workspace = (Workspace) mapj.getApplicationProperties().get("workspace");

		// dir stays null for selections that are not persistent; File(null, serFileName) then
		// resolves the name on its own.
		File dir = null;
		if (selectionTable instanceof PersistentTable) {
			dir = ((PersistentTable) selectionTable).getFile().getParentFile();
		}
		Table sourceTable =
			new ServerTableFactory(dir).createTable(new File(selectionTable.getSourceTablePath()));
		// The source is loaded into a separate MapJ, so it is never added to the caller's layers.
		FeatureLayer sourceLayer = TabLoaderFactory.createTabLoader(sourceTable).load(new MapJ(), "");

		TableInfo info = sourceLayer.getTableInfo();

		//Retrieve the columns
		String[] columnNames = new String[info.getColumnCount()];
		for (int i = 0; i < info.getColumnCount(); i++) {
			columnNames[i] = info.getColumnName(i);
		}
		List columns = Arrays.asList(columnNames);
		List attNames = new ArrayList();

		//Retrieve the pks, serialized in a file named in the metadata.
		int n = Integer.parseInt(selectionTable.getMetadata().get("\\Selection\\pks"));
		String serFileName = selectionTable.getMetadata().get("\\Selection\\serFile");

		//Create the PK array
		PrimaryKey[] pks = new PrimaryKey[n];

		//Read from the serialized object
		File file = new File(dir, serFileName);
		FileInputStream fis = new FileInputStream(file);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Exactly n objects are read in order. A file holding fewer ends in an exception, and
			// the finally block closes the stream either way.
			for (int i = 0; i < n; i++) {
				pks[i] = (PrimaryKey) ois.readObject();
			}
		} finally {
			fis.close();
		}

		//Build the capture layers.
		AnnotationTableDescHelper annTDHelper = new AnnotationTableDescHelper(name);
		AnnotationDataProviderHelper annDPHelper = new AnnotationDataProviderHelper();
		LocalDataProviderRef localDPRef = new LocalDataProviderRef(annDPHelper);
		// The new annotation layer is inserted at position 0 and receives the found features
		// below.
		FeatureLayer newMapJLayer =
			(FeatureLayer) mapj.getLayers().insertLayer(localDPRef, annTDHelper, 0, name);
		
		//Make the queries
		int[] keyColumnsIndexes = sourceLayer.getTableInfo().getPrimaryKeyInfo();
        List attOperators = new ArrayList();
		List attTuples = new ArrayList();
		// Each primary-key column gets an equality operator, so attNames and attOperators line up
		// by position.
		for(int index:keyColumnsIndexes){
			attNames.add(sourceLayer.getTableInfo().getColumnName(index));
			attOperators.add(AttOperator.eq);
		}
		// Each key becomes one tuple whose values follow the key's own attribute order, which has
		// to match the order of attNames.
		for(PrimaryKey ps:pks){
			Iterator<Attribute> it =ps.getAttributeIterator();
			AttTuple tuple = new AttTuple();
			while(it.hasNext()){
				Attribute attr=(Attribute)it.next();
				tuple.add(attr);
			}
			attTuples.add(tuple);
			
		}
		
		//Build the query
		
		FeatureSet fs = sourceLayer.searchByAttributes(columns, attNames, attOperators, attTuples , QUERY_PARAMS);

		try {
			// fs is disposed even when adding it to the layer fails.
			newMapJLayer.addFeatureSet(fs);
		} finally {
			fs.dispose();
		}
		return newMapJLayer;
	}

}
