/*
 * Joins a data table to a geographic MapInfo table on a key column and writes the result as a new
 * MapInfo table. Each data row is matched to every geographic row whose geoTableId value equals
 * the row's dataTableId value. createNewTableInfo fixes the output columns, getValues builds one
 * joined feature per match, and createFeatureSet streams those features into the table that
 * createMapInfoTable creates. getSample runs the same join for a preview, and save runs the full
 * write through main, which sets the five paths and key names and calls _save.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableFactory;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.util.Main;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.tab.TABStyleFactory;
import com.zalberio.util.DoublePoint;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinCopy extends AbstractJoinCommand{

	private static final Log log = LogFactory.getLog(JoinCopy.class);
    
    /**
     * Shared by every search in this class: geometry, rendition and primary key are read, rasters
     * and label points are not, and matching is by minimum bounding rectangle.
     */
    QueryParams QUERY_PARAMS = new QueryParams();
    
    {
    	QUERY_PARAMS.setGeometry(true);
    	QUERY_PARAMS.setLabelPoint(false);
    	QUERY_PARAMS.setPrimaryKey(true);
    	QUERY_PARAMS.setRaster(false);
    	QUERY_PARAMS.setRendition(true);
    	QUERY_PARAMS.setSearchType(SearchType.mbr);
    }
    
    
    DoublePoint NULL_DOUBLE_POINT = new DoublePoint(0,0);

    /**
     * Recomputed from the data table's columns on every getValues call.
     */
    int indexDataKeyColum = -1;

    CoordSys coordSys;

    /**
     * Loaded on the first findMatchingFeatures call and reused after that.
     */
    FeatureLayer geoLayer;

    /**
     * Must be set before createNewTableInfo and getValues run, because both use it as the prefix
     * for renamed columns.
     */
    String dataTableName = null;
    
    /**
     * Returns a header row of output column names, followed by the attribute rows from
     * convertToAttributeList for up to maximum data features that have at least one match. One
     * data feature can add several rows when it matches several geographic features.
     */
    public List getSample(int maximum) throws Exception{

    	dataTableName = extractTableName(dataTable);
    	
    	FeatureLayer layerData = getLayer(dataTable);
        FeatureLayer geoLayer = getLayer(geoTable);
        
        FeatureSet fs = layerData.searchAll(getDataColumnsNames(layerData.getTableInfo()), QUERY_PARAMS);
        TableInfo fsTableInfo = fs.getTableInfo();
        
        TableInfo geoLayerTableInfo = geoLayer.getTableInfo();
        
        TableInfo newTableInfo = createNewTableInfo(fsTableInfo, geoLayerTableInfo);
        
       
        List columnNameList = getDataColumnsNames(newTableInfo);
        
        List sample = new ArrayList(5);
        sample.add(getColumnsNames(columnNameList));
        
        try{
	        for(int i=0;i<maximum;){
	        	Feature dataFeature = fs.getNextFeature();
	        	if(dataFeature==null) break;
	        	 List features  =  getValues(dataFeature, fsTableInfo, newTableInfo);
	        	 
	        	 if(features != null && features.size()>0){
	        		 List attributeLists = convertToAttributeList(features);
		             sample.addAll(attributeLists);
	        	 	i++; // only data features with joined rows count toward the limit
	        	 }
	        	
	        }
        	
        }finally{
        	fs.dispose();
        }

        return sample;
    	
    }
    
    /* Lists the column names of the table, leaving out MapInfo_ID */
    List getDataColumnsNames(TableInfo tableInfo) throws Exception {
    	List names = new LinkedList();
    	for(int i=0;i<tableInfo.getColumnCount();i++){
    		names.add(tableInfo.getColumnName(i));
    	}
    	
    	// List.remove(Object) drops only the first entry equal to "MapInfo_ID" with exactly that
    	// case, while createNewTableInfo ignores case when it leaves that column out.
    	names.remove("MapInfo_ID");
    	return names;
    }
    
    /**
     * Wraps the data table search in a one-pass FeatureSet. Each data feature is expanded by
     * getValues into its joined features, which are then handed out one at a time.
     */
    FeatureSet createFeatureSet(FeatureLayer dataLayer) throws Exception {

    	List dataColumns = getDataColumnsNames(dataLayer.getTableInfo());
    	
        FeatureSet fs = dataLayer.searchAll(dataColumns, QUERY_PARAMS);

        final TableInfo dataTableInfo = fs.getTableInfo();
        
        FeatureLayer geoLayer = getLayer(geoTable);
        TableInfo refTableInfo = geoLayer.getTableInfo();
        
        final TableInfo newTableInfo = createNewTableInfo(dataTableInfo, refTableInfo);

        return new FeatureSet(){
        		int counter=0;
        		Feature current;
               	List values = new ArrayList();
        		
            	
                // next() always leaves current null, so the feature comes from the head of the
                // values buffer, and null is returned only when the buffer stays empty after the
                // data set runs out.
                public Feature getNextFeature() throws Exception{
                    next();
                    
                    if(current==null){
                        if(values.isEmpty()) return null;
                        
                        current= (Feature)values.remove(0);
                    }
                    counter++;
                    return current;
                }
                
                // Reads data features until one yields joined features or the data set ends. A
                // result of null means the data set is exhausted.
                private boolean next() throws Exception {
                    current = null;
                    while(values.isEmpty()){
                        Feature f= fs.getNextFeature();
                        if(f==null) break;
                        // A data row without a match is skipped by reading the next one.
                        values=getValues(f, fs.getTableInfo(), newTableInfo);
                    }
                    return !values.isEmpty();
                    
			    }
                // Joined features carry their own renditions, so there is no set-wide rendition to
                // return.
                public Rendition getRendition() throws Exception {
                    throw new Exception();
                }

                public TableInfo getTableInfo() throws Exception {
                    return newTableInfo;
                }

                public boolean isRewindable() {
                    return false;
                }

                // The wrapper reads the data set only once, so it cannot be rewound.
                public void rewind() throws Exception {
                    throw new Exception();
                }

                public void dispose() throws Exception {
                    fs.dispose();
                }

            };

    }

    /**
     * Output columns are the data table columns followed by the geographic table columns.
     * MapInfo_ID is left out of both, and the geographic column with the dataTableId name is left
     * out. For example, data table sales (ID, NAME) joined to a geographic table (ID, NAME, AREA)
     * on ID gives ID, NAME, sales_NAME, AREA.
     */
    TableInfo createNewTableInfo(TableInfo dataTableInfo, TableInfo refTableInfo) throws Exception {
        List   columnNames         = new ArrayList();
		List columnNamesToLowerCase = new ArrayList();
        List   columnTypes         = new ArrayList();
        // add data table columns
        for(int i=0; i < dataTableInfo.getColumnCount(); i++){
            String columnName = dataTableInfo.getColumnName(i);
            if(!"MapInfo_ID".equalsIgnoreCase(columnName)){
            	columnNames.add(columnName);
            	columnNamesToLowerCase.add(columnName.toLowerCase());
                Integer columnType = new Integer(dataTableInfo.getColumnType(i));
                // column type 3 is stored as type 4
                if(columnType.intValue()==3)
                	columnType= new Integer(4);
                columnTypes.add(columnType);
            }
        }
        
         //add geography table columns
        for(int i=0; i<refTableInfo.getColumnCount(); i++){
            String originalColumnName = refTableInfo.getColumnName(i);
            if(!"MapInfo_ID".equalsIgnoreCase(originalColumnName)){
                Integer type = new Integer(refTableInfo.getColumnType(i));
                // do not duplicate the ID Column
                if (!originalColumnName.equalsIgnoreCase(dataTableId)) {
					// names already taken by the data table get the data table name as prefix
					String finalColumnName;
					// A geographic column whose name, ignoring case, is already used by the data
					// table gets the data table name as a prefix, so NAME becomes sales_NAME.
					if (columnNamesToLowerCase.contains(originalColumnName.toLowerCase())) { 
						finalColumnName = dataTableName + "_" + originalColumnName;
					} else {
						finalColumnName = originalColumnName;
					}
					columnNames.add(finalColumnName);
					columnNamesToLowerCase.add(finalColumnName);
					columnTypes.add(type);
                }
            }
        }

		Iterator it = columnNames.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			// Every name, including the prefixed ones, must match the MapInfo column name pattern.
			// Otherwise the join stops here, before any table is created.
			if (! s.matches(MAPINFO_TABLE_COLUMN_NAME_REGEX)) {
				throw new IllegalColumnNameException(s);
			}
		}


        int nColumns = columnNames.size();
		String[] aColumnNames = (String[])columnNames.toArray(new String[nColumns]);
		int[] aColumnTypes = new int[nColumns];
		for(int i=0; i<nColumns; i++){
			aColumnTypes[i] = ((Integer) columnTypes.get(i)).intValue();
        }

        // The output uses the geographic table's coordinate system, because geometries come from
        // there, and the data table's primary key info.
        return new TableInfoImpl(
                    tableName,
                    refTableInfo.getCoordSys(),
                    aColumnNames,
                    aColumnTypes,
                    nColumns,
                    dataTableInfo.getPrimaryKeyInfo(),
                    false);
    }

	/**
	 * Keeps the text after the last separator and drops a ".tab" ending in any case, so
	 * /maps/Sales.TAB gives Sales.
	 */
	private String extractTableName(String tableNativePathname) {
		int start = tableNativePathname.lastIndexOf(File.separatorChar) + 1;
		int end = tableNativePathname.length();
		if (tableNativePathname.toLowerCase().endsWith(".tab")) {
			end -= 4;
		}
		return tableNativePathname.substring(start, end);
	}

    
    /**
     * Returns a new list, so the header row in the sample is separate from the caller's list.
     */
    List getColumnsNames(List columns) throws Exception {
    	List copy = new LinkedList();
    	copy.addAll(columns);
        return copy;
    }

    /**
     * Builds one joined feature for each geographic feature whose key equals this data feature's
     * key. The result is empty when nothing matches. Attributes follow outTableInfo's column
     * order, geometry and rendition come from the geographic feature, and the primary key is left
     * empty.
     */
    List getValues(Feature dataFeature, TableInfo dataTableInfo, TableInfo outTableInfo)throws Exception {
    	List retList = new LinkedList();
        
        indexDataKeyColum = dataTableInfo.getColumnIndex(dataTableId);
        Attribute key = dataFeature.getAttribute(indexDataKeyColum);
        
        FeatureSet fs= findMatchingFeatures(key);
        TableInfo refTableInfo = fs.getTableInfo();
        TABStyleFactory.createPointStyle('a', Color.blue, 36);
        
        
        Feature refFeature=null;
        try{
        	while((refFeature=fs.getNextFeature())!=null ){

                FeatureImpl newFeature = new FeatureImpl();

                List l = new ArrayList();
                for(int i=0; i<outTableInfo.getColumnCount(); i++){
                	
                    String outColumnName = outTableInfo.getColumnName(i);
                    String refColumnName = null;
                    
                    int refColumnIndex = -1;
                    // A name is looked up in the geographic table only if the data table lacks it.
                    // The unprefixed name is tried too, so sales_NAME is read from the geographic
                    // NAME column.
                    if(dataTableInfo.getColumnIndex(outColumnName)==-1){
                    	refColumnIndex = refTableInfo.getColumnIndex(outColumnName);
                    	if(refColumnIndex==-1 && outColumnName.startsWith(dataTableName + "_")){
                    		refColumnIndex = refTableInfo.getColumnIndex(outColumnName.substring(dataTableName.length() + 1));
                    	}
                    }
                    //If we find it that means it is part of the geographic table
                    if(refColumnIndex!=-1){
                    	l.add(new Attribute(refFeature.getAttribute(refColumnIndex)));
                    }else{
                    	// The value need to be taken from the Data table.
                    	// need to check if value was added with dataTableName as prefix.
                    	String dataColumnName = outColumnName;
                    	int dataColumnIndex = dataTableInfo.getColumnIndex(dataColumnName);
                    	// A prefixed name not found in the data table is tried without the prefix.
                    	// A prefix with no matching data column throws.
                    	if (dataColumnIndex == -1 && dataColumnName.startsWith(dataTableName + "_")) {
                    		int fromIndex =  dataTableName.length();
                    		dataColumnName = dataColumnName.substring(fromIndex + 1);
                    		dataColumnIndex = dataTableInfo.getColumnIndex(dataColumnName);
                    		if (dataColumnIndex == -1) {
                    			throw new IndexOutOfBoundsException();
                    		}
                    	}
                    	Attribute attribute = null; 
                    	try{
                    		// If reading the data value throws NullPointerException, the column
                    		// gets a null Integer attribute instead.
                    		attribute = new Attribute(dataFeature.getAttribute(dataColumnIndex));
                    	}catch(NullPointerException e){
                    		attribute = new Attribute((Integer)null);
                    	}
                    	l.add(attribute);
                    }
                }
                
            	newFeature.setAttributes((Attribute[])l.toArray(new Attribute[0]));
                
                GeometryImpl refGeom;
                
                // Any geometry that is not a VectorGeometry is cast to PointGeometry.
                if(refFeature.getGeometry() instanceof VectorGeometry){
                    refGeom = new VectorGeometryImpl((VectorGeometry)refFeature.getGeometry());
                    
                }else{
                    refGeom = new PointGeometryImpl((PointGeometry)refFeature.getGeometry());
                }
                
                newFeature.setGeometry(refGeom);
                
                
                newFeature.setRendition(refFeature.getRendition());
                
                newFeature.setRaster(null);
                
                newFeature.setPrimaryKey(new PrimaryKey());
                retList.add(newFeature);
        	}
        }catch(Exception e){
    		// Errors are logged and rethrown. The finally block disposes the geographic search
    		// either way.
    		log.error("", e);
    		throw e;        	
        }finally{
        	fs.dispose();
        }
        return retList;
    }

    
    /**
     * On the first call this loads the geographic layer and its coordinate system. Every call sets
     * mapj's numeric coordinate system to that of the geographic table, then searches for rows
     * whose geoTableId attribute equals key.
     */
    FeatureSet findMatchingFeatures(Attribute key) throws Exception{
        //Build the geoLayer.
        if(geoLayer == null){
            geoLayer = getLayer(geoTable);
            coordSys = geoLayer.getTableInfo().getCoordSys();
            mapj.setNumericCoordSys(coordSys);
        }

    	List titles = new ArrayList();
        TableInfo tableInfo = geoLayer.getTableInfo();
        mapj.setNumericCoordSys(geoLayer.getTableInfo().getCoordSys());
        List columns= getDataColumnsNames(tableInfo);
        return MapJUtil.searchByAttribute(geoLayer, columns, geoTableId, key, QUERY_PARAMS);
    }

	/**
	 * Runs this class's main through Main.call, with the arguments in the order that main reads
	 * them after the class name. It then opens the written table through a ServerContext rooted at
	 * the output folder.
	 */
	@Override
	public Table save() throws Exception {
		
		String[] args = new String[]{JoinCopy.class.getName(),dataTable,dataTableId,geoTable,geoTableId,newTable};

		Main.call(args);
		File file = new File(newTable).getAbsoluteFile();
		File folder = file.getParentFile();
		TableFactory tableFactory = new ServerContext(folder).getTableFactory();
		return tableFactory.createTable(file);
		
	
	}
	
	/**
	 * The exit status reports the result: 0 after _save completes, and 1 after any Throwable,
	 * which is logged.
	 */
	public static void main(String[]args)throws Exception{
		try{
			AbstractJoinCommand cmd = new JoinCopy(); 
			cmd.setDataTable(args[0]);
			cmd.setDataTableID(args[1]);
			cmd.setGeoTable(args[2]);
			cmd.setGeoTableID(args[3]);
			cmd.setNewTableName(args[4]);
			cmd._save();
			System.exit(0);
		}catch(Throwable e){
			log.error("", e);
			System.exit(1);
		}
		
	}

	String folderPath;
	String tableName;
	@Override
	public void _save() throws Exception {

		// Every file in the output folder named with the table name and a dot, such as joined.tab
		// or joined.dat, is deleted first. The first file that cannot be deleted stops the run
		// with an exception.
		File file = new File(newTable).getAbsoluteFile();
		
		final String tableName = file.getName();
		
		File[] files = file.getParentFile().listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.startsWith(tableName + ".");
			}
		});
		
		for(int i=0;i<files.length;i++){
			if(!files[i].delete()){
				throw new Exception("error.cannot_delete_file");
			}
		}
		File folder = file.getParentFile();
		
		// folderPath and tableName must be set before createMapInfoTable, because
		// createNewTableInfo and addFeatureSet read them.
		folderPath = file.getParent();
		this.tableName = file.getName();
		file.getName();
	
		MapJ mapj = new MapJ();
	
		createMapInfoTable();

        
	}

    String[] getFields(List l){
    	return (String[])l.toArray(new String[l.size()]);
    }

    /**
     * Returns the class of each attribute's value, in list order.
     */
    Class[] getTypes(List l){
    	Class[] types = new Class[l.size()];

    	Iterator it= l.iterator();
    	int i=0;
    	while(it.hasNext()){
    		types[i]=((Attribute)it.next()).get().getClass();
    		i++;
    	}
    	
    	
    	if(i!=types.length)throw new RuntimeException();

    	return types;
    }    
    
	void createMapInfoTable() throws Exception {
		
		/* Creates an empty MapInfo table with the joined columns,
		 * then adds the joined features to it.
		 */

		dataTableName = extractTableName(dataTable);

		// createFeatureSet builds the output TableInfo from dataTableName, so the name is
		// extracted first.
		FeatureLayer layerData = getLayer(dataTable);
		FeatureSet featureSet = createFeatureSet(layerData);

		try {
			TableInfo tableInfo = featureSet.getTableInfo(); 
			// The empty table is created from the joined TableInfo, and the features are added
			// after that. Disposing the wrapper in finally also disposes the data table search.
			MapJUtil.createTable(folderPath, tableInfo);
			addFeatureSet(featureSet);
		} finally {
			featureSet.dispose();
		}

	}

	/**
	 * Opens the new table through the MapInfo TAB data provider in folderPath as a layer of a
	 * fresh MapJ, then writes the joined features into it.
	 */
	private void addFeatureSet(FeatureSet featureSet)
			throws Exception {
		DataProviderHelper dph = new TABDataProviderHelper(folderPath);
		TableDescHelper tdh = new TABTableDescHelper(tableName);
		DataProviderRef ref = new LocalDataProviderRef(dph);
		MapJ mapJ = new MapJ();
		Layers layers = mapJ.getLayers();
		FeatureLayer layer = (FeatureLayer)layers.addLayer(ref,tdh,"test");
		
		// This changes the JVM-wide default locale before the features are written, not only the
		// locale of this layer.
		Locale.setDefault(Locale.CANADA);	
		layer.addFeatureSet(featureSet);
	}

	
}
