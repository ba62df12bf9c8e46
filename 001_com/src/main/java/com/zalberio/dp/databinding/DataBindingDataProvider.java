package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The DataBindingDataProvider is a service that returns DataBindingFeatureSets in response to
 * read queries.
 */
public class DataBindingDataProvider implements DataProvider, Serializable
{

	private DataProvider m_tabDP = null;	
	private JDBCDataProvider m_bindDP = null;

	static final String INVALID_AGGREGATION_MSG = "Either all requested columns must have an associated Aggregation or non can have one.";

	/**
     * Creates a new DataBindingDataProvider instance
     * @param tabDataProvider an open read-only DataProvider to the tab file in the data binding table.
     * @param bindDataProvider an open read-only JDBCDataProvider to the database table or query
     * in the data binding table.
     * @throws Exception if an error occurres
     */
    public DataBindingDataProvider (DataProvider tabDataProvider, JDBCDataProvider bindDataProvider) throws Exception {
        // The references are stored as given with no check, so a null provider fails on first use.
        m_tabDP = tabDataProvider;
        m_bindDP = bindDataProvider;
    }

    /**
     * Disposes of the DataBindingDataProvider, cleaning up resources.
     * @throws Exception if an error occurs.
     */
    public void dispose() throws Exception {
        // The tab provider is disposed first; if that throws, the bind provider is not disposed.
        m_tabDP.dispose();
        m_bindDP.dispose();
    }

    /**
     * Queries all features in the data source.
     * @param tableDescHelper A TableDescHelper that describes the table to query.
     * @param columns An array of columns to select.
     * @param coordSys A CoordSys that all geometries are to be converted to (null
     * indicates the native coordSys of the feature set.
     * @param queryParams A QueryParams object describing additiona query parameters.
     * @return a FeatureSet of selected features.
     * @throws Exception if an error occurs.
     */
    public FeatureSet queryAll(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, QueryParams queryParams) throws Exception {
        // The helper must be a DataBindingTableDescHelper, or the cast throws ClassCastException.
        // Both TableInfos are read again on every query.
        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        
        //verify that all columns are valid and correct case:
        String cols[] = getAllTABColumns(columns, tabTableInfo, dataBindingTableDescHelper, bindTableInfo);
        // Must run after getAllTABColumns, because names already chosen for the tab side are
        // excluded here.
        String bindTableDataColumns[] = getBindDataColumns(columns, bindTableInfo, dataBindingTableDescHelper, cols);
        
        //do the tab query - all of it
        FeatureSet tabFS = m_tabDP.queryAll(dataBindingTableDescHelper.getTABTableDescHelper(), cols, coordSys, queryParams);
        
        
        //now return the feature set that encompasses both result sets.
        return getDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
    }

    /**
     * Queries features in a given region in the data source.
     * @param tableDescHelper A TableDescHelper that describes the table to query.
     * @param columns An array of columns to select.
     * @param coordSys A CoordSys that the geometries are specified in (null
     * indicates the native coordSys of the data source).
     * @param rect A DoubleRect defining the search region.
     * @param queryParams A QueryParams object describing additiona query parameters.
     * @return a FeatureSet of selected features.
     * @throws Exception if an error occurs.
     */
    public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, DoubleRect rect, QueryParams queryParams) throws Exception {
        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        
        //verify that all columns are valid and correct case:
        String cols[] = getAllTABColumns(columns, tabTableInfo, dataBindingTableDescHelper, bindTableInfo);
        // The spatial filter runs only on the tab file; the bind data is then combined with the
        // features it returns.
        String bindTableDataColumns[] = getBindDataColumns(columns, bindTableInfo, dataBindingTableDescHelper, cols);
        //do the tab query - all of it
        FeatureSet tabFS = m_tabDP.queryInRect(dataBindingTableDescHelper.getTABTableDescHelper(), cols, coordSys, rect, queryParams);

        //now return the feature set that encompasses both result sets.
        return getDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
    }
    
    /**
     * Queries features within distance of a center point  in the data source.
     * @param tableDescHelper A TableDescHelper that describes the table to query.
     * @param columns An array of columns to select.
     * @param coordSys A CoordSys that the geometries are specified in (null
     * indicates the native coordSys of the data source).
     * @param centerPoint A DoublePoint defining the search center.
     * @param queryParams A QueryParams object describing additiona query parameters.
     * @return a FeatureSet of selected features.
     * @throws Exception if an error occurs.
     */
    public FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, DoublePoint centerPoint, double distance, Unit unit, QueryParams queryParams) throws Exception {
        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        
        //verify that all columns are valid and correct case:
        String cols[] = getAllTABColumns(columns, tabTableInfo, dataBindingTableDescHelper, bindTableInfo);
        String bindTableDataColumns[] = getBindDataColumns(columns, bindTableInfo, dataBindingTableDescHelper, cols);
        //do the tab query - all of it
        FeatureSet tabFS = m_tabDP.queryInRadius(dataBindingTableDescHelper.getTABTableDescHelper(), cols, coordSys, centerPoint, distance, unit, queryParams);

        //now return the feature set that encompasses both result sets.
        return getDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
    }

    /**
     * Queries features in a given region in the data source.
     * @param tableDescHelper A TableDescHelper that describes the table to query.
     * @param columns An array of columns to select.
     * @param coordSys A CoordSys that the geometries are specified in (null
     * indicates the native coordSys of the data source).
     * @param region A Geometry defining the search region.
     * @param queryParams A QueryParams object describing additiona query parameters.
     * @return a FeatureSet of selected features.
     * @throws Exception if an error occurs.
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, Geometry region, QueryParams queryParams) throws Exception {

        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        
        //verify that all columns are valid and correct case:
        String cols[] = getAllTABColumns(columns, tabTableInfo, dataBindingTableDescHelper, bindTableInfo);
        String bindTableDataColumns[] = getBindDataColumns(columns, bindTableInfo, dataBindingTableDescHelper, cols);
        
        //do the tab query - all of it
        FeatureSet tabFS = m_tabDP.queryInRegion(dataBindingTableDescHelper.getTABTableDescHelper(), cols, coordSys, region, queryParams);

        //now return the feature set that encompasses both result sets.
        return getDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
    }

    /**
     * Queries a single feature that contains the given point in the data source.
     * @param tableDescHelper A TableDescHelper that describes the table to query.
     * @param columns An array of columns to select.
     * @param coordSys A CoordSys that the geometries are specified in (null
     * indicates the native coordSys of the data source).
     * @param point A DoublePoint contained within the returned feature.
     * @param pointCS The CoordSys the point is specified in.
     * @param queryParams A QueryParams object describing additiona query parameters.
     * @return A FeatureSet of selected features.
     * @throws Exception if an error occurs.
     */
    public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, DoublePoint point, CoordSys pointCS, QueryParams queryParams) throws Exception {
        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        
        //verify that all columns are valid and correct case:
        String cols[] = getAllTABColumns(columns, tabTableInfo, dataBindingTableDescHelper, bindTableInfo);
        String bindTableDataColumns[] = getBindDataColumns(columns, bindTableInfo, dataBindingTableDescHelper, cols);
        
        //do the tab query - all of it
        FeatureSet tabFS = m_tabDP.queryAtPoint(dataBindingTableDescHelper.getTABTableDescHelper(), cols, coordSys, point, pointCS, queryParams);


        //now return the feature set that encompasses both result sets.
        return getDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
    }

    /**
     * Queries the features with the given primary keys in the data source.
     * @param tableDescHelper A TableDescHelper that describes the derived table to query.
     * @param columns An array of columns to select.
     * @param coordSys A CoordSys that the geometries are specified in (null
     * indicates the native coordSys of the data source).
     * @param keys an array of PrimaryKeys that represent the ID values of the
     * features to return.
     * @param queryParams A QueryParams object describing additiona query parameters.
     * @return a FeatureSet of selected features.
     * @throws Exception if an error occurs.
     */
     public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, PrimaryKey[] keys, QueryParams queryParams) throws Exception {
        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        
        //verify that all columns are valid and correct case:
        String cols[] = getAllTABColumns(columns, tabTableInfo, dataBindingTableDescHelper, bindTableInfo);
        // The keys are matched by the tab provider, and the combined table info reports the tab
        // file's key info.
        String bindTableDataColumns[] = getBindDataColumns(columns, bindTableInfo, dataBindingTableDescHelper, cols);
        
        //do the tab query - all of it
        FeatureSet tabFS = m_tabDP.queryByPrimaryKey(dataBindingTableDescHelper.getTABTableDescHelper(), cols, coordSys, keys, queryParams);


        //now return the feature set that encompasses both result sets.
        return getDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
     }

     /**
      * Queries features in a set of tables in the data source, returning the features
      * where the attribute value in the specified column has the same value.
      * @param tableDescHelper A TableDescHelper that describes the derived table from which to query.
      * @param columns An array of columns to select.
      * @param coordSys the coordinate system of the queried value.  If this parameter
      * is null, the coordinate system of the DataBindingDataProvider's table is used.
      * @param attVal an Attribute containing the value to match.
      * @param columnToMatch a column containing the attribute values to match.
      * @param queryParams A QueryParams object describing additiona query parameters.
      * @return a FeatureSet of selected features.
      * @throws Exception if an error occurs.
      */
     public FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, Attribute attVal, String columnToMatch, QueryParams queryParams) throws Exception {
         //build the search criteria elements
         List columnsToMatch = new ArrayList();
         columnsToMatch.add(columnToMatch);
         
         List operatorsList = new ArrayList();
         operatorsList.add(AttOperator.eq);
         
         List attTuples = new ArrayList();
         attTuples.add(new AttTuple(attVal));
         
         // columns must be non-null here, because Arrays.asList rejects a null array, while the
         // other query methods accept null.
         return queryByAttributes(tableDescHelper, coordSys, Arrays.asList(columns), columnsToMatch, operatorsList, attTuples, queryParams);
     }

     /**
      * Queries features in a set of tables in the data source, returning features
      * where some attribute value in the match columns match any of a set of attribute
      * tuple values.
      * @param tableDescHelper A TableDescHelper that describes the derived table to query.
      * @param columns A list of columns to select.
      * @param coordSys the coordinate system of the queried value.  If this parameter
      * is null, the coordinate system of the DataBindingDataProvider's table is used.
      * @param attTuplesToMatch a list of AttTuple
      * @param columnNamesToMatch a list of Strings that represent column names in this DataProvider to match.
      * @param operators a list of AttOperators.
      * @param queryParams A QueryParams object describing additiona query parameters.
      * @return a FeatureSet of selected features.
      * @throws Exception if an error occurs.
      */
     public FeatureSet queryByAttributes(TableDescHelper tableDescHelper,
    		 							 CoordSys coordSys, //FeatureSet will be in this CS
     									 List columns,
     									 List columnNamesToMatch,
     									 List operators,
     									 List attTuplesToMatch,
     									 QueryParams queryParams) throws Exception {

         DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
         TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
         TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());

         // isTable decides whether the JDBC side can be searched directly. For a query source the
         // first loop never runs, and allColumnsAreBindData stays false.
         boolean isTable = dataBindingTableDescHelper.getBindTableDescHelper().isTable();
         
         //since the bind data source could be a JDBC table or Query, we
         //do some extra work to see if it is a table or query and react accordingly
         boolean allColumnsAreBindData = isTable; //default to true if bind data is a table
         
         //make a list of mod search names without prepended table names
		 List searchNamesBD = new ArrayList(columnNamesToMatch.size()); 
		 // make a local copy of these so the caller keeps its original copy unmodified
         for(Iterator it = columnNamesToMatch.iterator(); it.hasNext() && allColumnsAreBindData;) {
             String name = (String)it.next();
             //if the name starts with the table name, chop them
             String tableNamePrefix = bindTableInfo.getName() + ".";
             // The prefix match ignores case, so CITY.POP and city.pop both become POP for a bind
             // table named City.
             if (name.toUpperCase().startsWith(tableNamePrefix.toUpperCase())) {
                 name = name.substring(tableNamePrefix.length());
             }
             searchNamesBD.add(name);
             // The loop stops at the first name not in the bind table. searchNamesBD is therefore
             // complete only when allColumnsAreBindData ends true, the only case in which it is
             // used.
             allColumnsAreBindData = (bindTableInfo.getColumnIndex(name) >= 0);
         }
         
         
         //if we find a search column outside of the tab file and the bind data source
         //is a query, then we have a query with a param value so throw an error.
         
         ArrayList searchNamesTAB = new ArrayList(columnNamesToMatch.size());
         boolean allColumnsAreTABData = true;
    	 	// Runs only when the bind search failed, and stops at the first name not in the tab
    	 	// file. It throws if that name is in neither table. A name found only in the bind
    	 	// table leaves allColumnsAreTABData false, which leads to the error below.
    	 	for(Iterator it = columnNamesToMatch.iterator(); it.hasNext() && !allColumnsAreBindData && allColumnsAreTABData;) {
    	 		String name = (String)it.next();
    	 		//if the name starts with the table name, chop them
    	 		String tableNamePrefix = tabTableInfo.getName() + ".";
    	 		if (name.toUpperCase().startsWith(tableNamePrefix.toUpperCase())) {
    	 			name = name.substring(tableNamePrefix.length());
    	 		}
    	 		searchNamesTAB.add(name);
			allColumnsAreTABData = (tabTableInfo.getColumnIndex(name) >= 0);
			if(!allColumnsAreTABData && bindTableInfo.getColumnIndex(name) < 0)
				throw new IllegalArgumentException("Invalid column name. The column: "+name+", is not in the tab file or the jdbc table.");
    	 	}
         
         
         
         
         FeatureSet dbFS = null;
         String[] queryColumns = new String[columns.size()];
         queryColumns = (String[])columns.toArray(queryColumns);
         // The column lists are derived as in the spatial queries, so both branches return the
         // same columns.
         String cols[] = getAllTABColumns(queryColumns, tabTableInfo, dataBindingTableDescHelper, bindTableInfo);
         String bindTableDataColumns[] = getBindDataColumns(queryColumns, bindTableInfo, dataBindingTableDescHelper, cols);
         
         if (allColumnsAreBindData) {
             //do a query on the JDBC side only
             StringBuffer sql = new StringBuffer();
             boolean useQuotesForFieldNames = dataBindingTableDescHelper.getBindTableDescHelper().isUseQuotes();
             buildSelectClause(sql, bindTableDataColumns, dataBindingTableDescHelper);
             buildFromClause(sql, dataBindingTableDescHelper);
             
             buildAttributesWhereClause(sql, searchNamesBD, operators, attTuplesToMatch, bindTableInfo, useQuotesForFieldNames);
             
             // buildSelectClause has already rejected a mix of aggregated and plain columns, so
             // the first bind column shows whether all are aggregated. GROUP BY then lists the
             // unaggregated join columns that the SELECT adds.
             if (bindTableDataColumns.length > 0 && dataBindingTableDescHelper.isColumnAggregated(bindTableDataColumns[0])) {
                 buildGroupByClause(sql, dataBindingTableDescHelper);
             }
             
             buildOrderByClause(sql, dataBindingTableDescHelper);
        	 // Here the rows are chosen by the SQL on the JDBC side, so the query text, the tab
        	 // provider and the tab columns are all handed over.
        	 dbFS = getDataBindingFeatureSet(cols, bindTableDataColumns,  sql.toString(), m_bindDP, m_tabDP, dataBindingTableDescHelper, coordSys, queryParams);
         } else {
        	 //we allow search on tab file columns if:
        	 //1. the bind data source is a table and the we only match columns in the table or tab
        	 //2. search on tab file columns if the bind data source is a query
        	 if (!allColumnsAreTABData){
        		String errorMessage;
        		// For a table source this means the search names mix both tables. For a query
        		// source any bind column in the search is refused.
        		if(isTable){
        			StringBuffer sb = new StringBuffer();
        			sb.append("For queryByAttributes() on this databinding layer,\n");
        			sb.append("all search columns must be from either the tab file or the database table but not both.");
        			errorMessage = sb.toString();
        		}else{
        			StringBuffer sb = new StringBuffer();
        			sb.append("For queryByAttributes() on this databinding layer,\n");
        			sb.append("all search columns must be from the tab file.\n");
        			sb.append("Searching a bind data source defined by a query is not supported.\n");
        			sb.append("Try rewriting the original query to include the attribute conditions.");
        			errorMessage = sb.toString();
        		}
        		
        		throw new UnsupportedOperationException(errorMessage);
        	 }
        	 
    		// The tab provider searches with the prefix-stripped names, and the bind data is
    		// combined with its result as in the spatial queries.
    		FeatureSet tabFS = m_tabDP.queryByAttributes(dataBindingTableDescHelper.getTABTableDescHelper(), coordSys, Arrays.asList(cols), searchNamesTAB, operators, attTuplesToMatch, queryParams);
        	 dbFS = getDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
         }                 
         return dbFS;
     }
     
     
    
     static void buildSelectClause(StringBuffer sql, String[] columns, DataBindingTableDescHelper dataBindingTableDescHelper) throws Exception {
         String quoteChar = dataBindingTableDescHelper.getBindTableDescHelper().isUseQuotes() ? "\"" : "";
         String[] joinColumns = dataBindingTableDescHelper.getBindJoinColumns();
         boolean useAgg = useAggregations(columns, dataBindingTableDescHelper);
         String delim = "";
         
         sql.append("SELECT ");
         delim = "";
         for (int i = 0 ; i < columns.length; i++) {
             String column = columns[i];
             sql.append(delim);
             delim = ", ";
             
             if (useAgg) {
                 //aggregate the bind data
                 sql.append(dataBindingTableDescHelper.getAggregation(column).toString()).append("(");
                 sql.append(quoteChar).append(column).append(quoteChar).append(")");
                 // The alias is the bare column name without quotes, e.g. SUM("POP") AS POP, so
                 // the result column keeps the requested name.
                 sql.append(" AS ").append(column);
             } else {
                 sql.append(quoteChar).append(column).append(quoteChar);
             }
         }
         
         //use join columns in the select, and not star (*).
         for (int i = 0; i < joinColumns.length; i++) {
             // Join columns follow the data columns and are never aggregated, so each row carries
             // its join key. With aggregation they are exactly the GROUP BY columns, which keeps
             // the statement valid.
             sql.append(delim);
             delim = ", ";
             
             sql.append(quoteChar).append(joinColumns[i]).append(quoteChar);
         }
     }
     
     /**
      * All-or-none rule. This returns true only if every column has an Aggregation, and false if
      * none does or the array is empty. It throws, listing the unaggregated columns, when both
      * kinds occur. The space after each name separates it from the words that follow in the
      * message.
      */
     private static boolean useAggregations(String[] columns, DataBindingTableDescHelper dataBindingTableDescHelper) throws Exception {
         StringBuffer invalidColumns = new StringBuffer();
         boolean hasAgg = false;
         boolean hasNonAgg = false;
         
         for (int i = 0 ; i < columns.length; i++) {
             String column = columns[i];
             if (dataBindingTableDescHelper.isColumnAggregated(column)) {
                 hasAgg = true;
             } else {
                 hasNonAgg = true;
                 invalidColumns.append(column + " ");
             }
         }
         
         if (hasAgg && hasNonAgg) {
             throw new Exception("The columns: " + invalidColumns.toString() + "must have an associated Aggregation object.");
         }
         
         return hasAgg;
     }
     
     static void buildFromClause(StringBuffer sql, DataBindingTableDescHelper dataBindingTableDescHelper) throws Exception {
         buildFromClause(null, sql, dataBindingTableDescHelper);
     }
     
     static void buildFromClause(JDBCDataProvider jdbcDataProvider, StringBuffer sql, DataBindingTableDescHelper dataBindingTableDescHelper) throws Exception {
         boolean isQuoteChar = dataBindingTableDescHelper.getBindTableDescHelper().isUseQuotes();
         // Only the form that is given a provider checks the driver. A driver name containing
         // postgres forces quoting regardless of the helper's setting. The connection is borrowed
         // just for metadata and is handed back even if reading it fails.
         if (jdbcDataProvider != null) {
             Connection con = jdbcDataProvider.getConnection();
             try {
                 String driver = con.getMetaData().getDriverName();
                 if (driver.toLowerCase().contains("postgres")) {
                     isQuoteChar = true;
                 }
             } finally {
                 jdbcDataProvider.returnConnection(con);
             }
         }
         
         String quoteChar = isQuoteChar ? "\"" : "";
         String owner = dataBindingTableDescHelper.getBindTableDescHelper().getOwner();
         String tableName = dataBindingTableDescHelper.getBindTableDescHelper().getTableName();
         
         // The owner and table are quoted separately, so with quotes the text becomes
         // "SCOTT"."CITY".
         if (owner != null) {
             tableName = owner + quoteChar + "." + quoteChar + tableName;
         }
         
         sql.append(" FROM ");
         sql.append(quoteChar).append(tableName).append(quoteChar);
     }
     
     static void buildGroupByClause(StringBuffer sql, DataBindingTableDescHelper dataBindingTableDescHelper) throws Exception {
         String quoteChar = dataBindingTableDescHelper.getBindTableDescHelper().isUseQuotes() ? "\"" : "";
         String[] joinColumns = dataBindingTableDescHelper.getBindJoinColumns();
         
         sql.append(" GROUP BY ");
         for (int i = 0; i < joinColumns.length; i++) {
             if (i > 0) {
                 sql.append(", ");
             }
             sql.append(quoteChar).append(joinColumns[i]).append(quoteChar);
         }
     }

     static void buildOrderByClause(StringBuffer sql, DataBindingTableDescHelper dataBindingTableDescHelper) throws Exception {
         String quoteChar = dataBindingTableDescHelper.getBindTableDescHelper().isUseQuotes() ? "\"" : "";
         String[] joinColumns = dataBindingTableDescHelper.getBindJoinColumns();
         
         // Rows come back sorted by the bind join columns in their configured order.
         sql.append(" ORDER BY ");
         for (int i = 0; i < joinColumns.length; i++) {
             if (i > 0) {
                 sql.append(", ");
             }
             sql.append(quoteChar).append(joinColumns[i]).append(quoteChar);
         }
     }
     
     public static String buildAttributesWhereClause(StringBuffer sql, List matchColumns, List operators, List attTuplesToMatch, TableInfo tabletoMatch, boolean useQuotesforFieldname) throws Exception {
		sql.append(" WHERE ");
		String quoteChar = useQuotesforFieldname ? "\"" : "";
		List quotationForDataType = new ArrayList(matchColumns.size());
	    
		//determine whether the columns in the search use quotation or not
		for(java.util.Iterator it = matchColumns.iterator(); it.hasNext();) {
			String column = (String)it.next();
			int colindex = tabletoMatch.getColumnIndex(column);
			int coltype = tabletoMatch.getColumnType(colindex);
			// Types 7 and 8 get their literals in single quotes. These are the codes
			// convertColType below returns for the character types, and for NVARCHAR and the date
			// and time types. Every match column must exist in tabletoMatch, because its index is
			// used directly to read the type.
			if(coltype == 7 
		         	|| coltype == 8) {
				quotationForDataType.add("\'");
		    } else{
		    	quotationForDataType.add("");
		    }
		}
	    
	    //build the query where clause
	    if(matchColumns.size() == 1){  
	    	AttOperator operator = (AttOperator)operators.get(0);
	    		//consider results not including null
		    if(operator != AttOperator.eq){
		    	throw new UnsupportedOperationException("Operator: "+operator.getOperator()+" not supported for Attribute searches");
		    }else{
		    	boolean containsNull = false;
		    	int countNotNull = 0;
		    	//build the in clause
	    		StringBuffer sb = new StringBuffer();
		    	// With one match column, every tuple gives its first attribute to a single IN
		    	// list, and null values become a separate IS NULL test. Example: values 'A', null,
		    	// 'B' on NAME give NAME IN ('A', 'B') OR NAME IS NULL, while only nulls give NAME
		    	// IS NULL.
		    	sb.append(quoteChar+(String)matchColumns.get(0)+quoteChar+" IN (");
		    	for (java.util.Iterator tupleit = attTuplesToMatch.iterator(); tupleit.hasNext();) {
		    		AttTuple tuple = (AttTuple)tupleit.next();
		    		Attribute attribute = tuple.get(0);
		    		if(attribute.isNull()){
		    			containsNull = true;
		    		}else{
		    			if(countNotNull > 0) sb.append(", ");
		    			String valuetocompare = attribute.getString();
		    				sb.append(toSqlLiteral(valuetocompare, (String) quotationForDataType.get(0)));
		    				countNotNull++;
		    		}
		    	}
		    	//if the in clause contains not null
		    	if(countNotNull > 0 && !containsNull){		    		
		    		sb.append(")");
		    		sql.append(sb);
		    	}else if(countNotNull > 0 && containsNull){
		    		sb.append(")");
		    		sql.append(sb);
		    		sql.append(" OR ");
		    		sql.append(quoteChar+(String)matchColumns.get(0)+quoteChar).append(" IS NULL");
		    	}else if(countNotNull == 0 && containsNull){
		    		sql.append(quoteChar+(String)matchColumns.get(0)+quoteChar).append(" IS NULL");
		    	}
		    }
	       
	    }else{
	    	// With several match columns each tuple becomes one parenthesized AND group, and the
	    	// groups are joined by OR. The operators list is not read on this path, so every
	    	// comparison is = or IS NULL. Tuple position j pairs with match column j, so each
	    	// tuple needs at least as many attributes as there are match columns.
	    	for(int i=0; i < attTuplesToMatch.size(); i++) {
	    		AttTuple tuple = (AttTuple)attTuplesToMatch.get(i);
	    		if (i > 0) {
	    			sql.append(" OR ");
	    		}                
	    		sql.append("(");
	    		for (int j = 0; j < matchColumns.size(); j++) {
	    			if (j > 0) {
	    				sql.append(" AND ");
	    			}
	    			sql.append(quoteChar).append((String)matchColumns.get(j)).append(quoteChar);
	    			if(tuple.get(j).isNull())
	    				sql.append(" IS NULL");
	    			else{
	    				sql.append(" = ");
	    				String valuetocompare = tuple.get(j).getString();
	    				sql.append(toSqlLiteral(valuetocompare, (String) quotationForDataType.get(j)));
	    			}
	    		}
	    		sql.append(")");
	    	}
	    }
	    return sql.toString();
     }

     /**
      * With a quote, embedded single quotes are doubled, so O'Brien becomes 'O''Brien'. Without
      * one, a value that parses as a BigDecimal after trimming, or true/false in any case, is
      * emitted as given and untrimmed. Anything else is still quoted, so abc on an unquoted column
      * becomes 'abc' rather than a bare word.
      */
     private static String toSqlLiteral(String value, String quote) {
         if (quote.length() > 0) {
             return quote + value.replaceAll("\'", "\'\'") + quote;
         }
         try {
             new java.math.BigDecimal(value.trim());
             return value;
         } catch (NumberFormatException e) {
             // not a plain number
         }
         if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
             return value;
         }
         return "\'" + value.replaceAll("\'", "\'\'") + "\'";
     }

     /**
	 * Queries column statistics on the given column.
	 * @param tableDescHelper A TableDescHelper that describes the table to query.
	 * @param columnName The name of the column to get statistsics from.
	 * @param queryParams A QueryParams object describing additiona query parameters.
	 * @return A ColumnStatistics object
	 */
	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper,
				String columnName,
				QueryParams queryParams) throws Exception {
		
        String[] columns = {columnName};
        // Geometries stay in the table's own coordinate system.
        CoordSys coordSys = getTableInfo(tableDescHelper).getCoordSys();
        FeatureSet fs = queryAll(tableDescHelper, columns, coordSys, queryParams);

        //need to trim the column name if necessary
        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo = m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        boolean isTable = dataBindingTableDescHelper.getBindTableDescHelper().isTable();

        // Strip the tab table prefix, or the bind prefix only for a table source, matching how
        // getBindDataColumns names the bind columns.
        String tableNamePrefix = tabTableInfo.getName() + ".";
        if (columnName.toUpperCase().startsWith(tableNamePrefix.toUpperCase())) {
            columnName = columnName.substring(tableNamePrefix.length());
        } else if (isTable) {
            tableNamePrefix = bindTableInfo.getName() + ".";
            if (columnName.toUpperCase().startsWith(tableNamePrefix.toUpperCase())) {
                columnName = columnName.substring(tableNamePrefix.length());
            }
        }
        
        // fs is disposed before returning, so the caller receives only colStats.
        ColumnStatistics colStats = new BruteForceColumnStatistics(fs, columnName);
        fs.dispose();
        return colStats;
	}
    
    /**
     * Gets a TableInfo object for the TableDescHelper.
     * @param tableDescHelper A TableDescHelper to get the TableInfo for.
     * @return a TableInfo object
     */
    public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception {
        DataBindingTableDescHelper dataBindingTableDescHelper = (DataBindingTableDescHelper)tableDescHelper;
        TableInfo tabTableInfo =  m_tabDP.getTableInfo(dataBindingTableDescHelper.getTABTableDescHelper());
        TableInfo bindTableInfo = m_bindDP.getTableInfo(dataBindingTableDescHelper.getBindTableDescHelper());
        
        //combine both tables, leaving out the join columns of the bind table. The tab file columns come first.
        return createTableInfo(tabTableInfo, bindTableInfo, dataBindingTableDescHelper.getBindJoinColumns());
    }
    
    private String[] getAllTABColumns(String[] columns, TableInfo tabTableInfo, DataBindingTableDescHelper dataBindingTableDescHelper, TableInfo bindTableInfo) throws Exception {
        String[] tabJoinColumns = dataBindingTableDescHelper.getTABJoinColumns();
        boolean isBindTableAQuery = dataBindingTableDescHelper.getBindTableDescHelper().isQuery();
        
        List tabColumnNames = new ArrayList();
        List usedTabColumnIndexes = new ArrayList();
        String columnName = null;
        String tableNamePrefix;
        boolean isTabTableName;
        
        //grab the tab data columns from the queried columns:
        for (int i = 0; columns != null && i < columns.length; i++) {
            columnName = columns[i];
            isTabTableName = false;
            
            //if the db column name starts with the table name, trim them off
			tableNamePrefix = tabTableInfo.getName() + ".";
            if (columnName.toUpperCase().startsWith(tableNamePrefix.toUpperCase())) {
                columnName = columnName.substring(tableNamePrefix.length());
                isTabTableName = true;
            }
            
            //if the column name isn't in the tab file, don't bother with it!
			int tabColIndex = tabTableInfo.getColumnIndex(columnName);
			if (tabColIndex < 0) {
			    continue;
			}

			//if the column name is in both tables and the query does not specify a tab file table name, don't bother with it.
			int bindColIndex = bindTableInfo.getColumnIndex(columnName);
			// For a query bind source, an unprefixed name found in both tables is left to the bind
			// side. For a table bind source it stays with the tab file, and getBindDataColumns
			// then drops it because it is already a tab column. Prefixing with the tab table name
			// always selects the tab column.
			if (!isTabTableName && bindColIndex >= 0 && isBindTableAQuery) {
			    continue;
			}
			
			//make sure not to aggregate dups
			Integer colindexHelper = new Integer(tabColIndex);
            // Deduplicate by column index, so Cities.NAME and NAME in one request give NAME once.
            if (!usedTabColumnIndexes.contains(colindexHelper)) {
			    tabColumnNames.add(columnName);
			    usedTabColumnIndexes.add(colindexHelper);
			}
        }
        
        //add all join columns from tab file
        for (int i = 0; i < tabJoinColumns.length; i++) {
            String joinColumn = tabJoinColumns[i];
            int joinColIndex = tabTableInfo.getColumnIndex(joinColumn);
            Integer colindexHelper = new Integer(joinColIndex);
            // Tab join columns are always added, so the result can be joined. A join column that
            // is not found in the tab file is skipped without error.
            if (joinColIndex >= 0 && !usedTabColumnIndexes.contains(colindexHelper)) {
                tabColumnNames.add(joinColumn);
                usedTabColumnIndexes.add(colindexHelper);
            }
        }
        
       
        //convert to a string[]
        return (String[])tabColumnNames.toArray(new String[tabColumnNames.size()]);
    }
    
    //returns the queried bind data columns that are neither join columns nor among the tab columns, plus the rendition columns
    private String[] getBindDataColumns(String[] columns, TableInfo bindTableInfo, DataBindingTableDescHelper dataBindingTableDescHelper, String[] tabColNames) throws Exception {
        String[] bindJoinColumns = dataBindingTableDescHelper.getBindJoinColumns();
        boolean isTable = dataBindingTableDescHelper.getBindTableDescHelper().isTable();
        
        List tabUCColumnNames = new ArrayList();
        for (int i = 0; i < tabColNames.length; i++) {
            tabUCColumnNames.add(tabColNames[i].toUpperCase());
        }
        
        //add the join columns
        List usedTabColumnIndexes = new ArrayList();
        // Seeding the used set with the bind join columns keeps them out of the data columns;
        // buildSelectClause appends them separately.
        for (int i = 0; i < bindJoinColumns.length; i++) {
            int joinColIndex = bindTableInfo.getColumnIndex(bindJoinColumns[i]);
			Integer colindexHelper = new Integer(joinColIndex);
            usedTabColumnIndexes.add(colindexHelper);
        }
        
        //grab the bind data columns from the queried columns:
        String columnName = null;
        List bindColumnNames = new ArrayList();
        for (int i = 0; columns != null && i < columns.length; i++) {
            columnName = columns[i];
            
            //if the db column name starts with the table name, trim them off
            if (isTable && columnName.toUpperCase().startsWith((bindTableInfo.getName() + ".").toUpperCase())) {
                columnName = columnName.substring(bindTableInfo.getName().length() + 1);
            }
            
            //only take columns of the bind data that are not used yet and not in the tab columns
            int tabColIndex = bindTableInfo.getColumnIndex(columnName);
			Integer colindexHelper = new Integer(tabColIndex);
            // A bind column is taken once, and not when a tab column of the same name, ignoring
            // case, was already selected. Example: on a table source with NAME in both tables, a
            // request for NAME and Bind.NAME sends NAME to the tab side and drops both here. A
            // request for only Bind.NAME reaches the bind side.
            if (tabColIndex >= 0 
                    && !usedTabColumnIndexes.contains(colindexHelper)
                    && !tabUCColumnNames.contains(columnName.toUpperCase())) {
                bindColumnNames.add(columnName);
                usedTabColumnIndexes.add(colindexHelper);
            }
        }
        
        // Rendition and label rendition columns are appended last without the checks above, so
        // they can repeat a requested column or a join column.
        if (dataBindingTableDescHelper.getRenditionColumn() != null) {
            bindColumnNames.add(dataBindingTableDescHelper.getRenditionColumn());
        }
        if (dataBindingTableDescHelper.getLabelRenditionColumn() != null) {
            bindColumnNames.add(dataBindingTableDescHelper.getLabelRenditionColumn());
        }
        
        //convert to a string[]
        return (String[])bindColumnNames.toArray(new String[bindColumnNames.size()]);
    }
    
    /**
     * Builds the combined column list, with tab columns first and then the bind columns minus the
     * join columns. Name, primary key, raster flag and bounds come from the tab file.
     */
    private DataBindingTableInfo createTableInfo(TableInfo tabTableInfo, TableInfo bindTableInfo, String[] bindJoinColumns) throws Exception {
        // combine tabTableInfo and bindTableInfo into one.
        String[] colNames = new String[tabTableInfo.getColumnCount() + bindTableInfo.getColumnCount() - bindJoinColumns.length];
        int[] colTypes = new int[colNames.length];
        boolean exists;
        int firstBindColumn = -1;
        
        // copy the tab file columns to names and types
        for (int i = 0; i < tabTableInfo.getColumnCount(); i++)
        {
            colNames[i] = tabTableInfo.getColumnName(i);
            colTypes[i] = tabTableInfo.getColumnType(i);
        }

        // add the bind columns but ignore repeats of join columns
        int index = tabTableInfo.getColumnCount();
        for (int bindIndex = 0; bindIndex < bindTableInfo.getColumnCount(); bindIndex++)
        {
            exists = false;
            String bindColumn = bindTableInfo.getColumnName(bindIndex);
            for (int i = 0; i < bindJoinColumns.length && !exists; i++)
            {
                // Join columns are matched ignoring case.
                exists = bindJoinColumns[i].equalsIgnoreCase(bindColumn);
            }

            if (!exists)
            {
                if (firstBindColumn == -1)
                {
                    // Example: 3 tab columns and 4 bind columns with one join column give 6
                    // columns and firstBindColumn 3. It stays -1 when the bind side adds nothing.
                    firstBindColumn = index;
                }
                colNames[index] = bindColumn;
                colTypes[index++] = bindTableInfo.getColumnType(bindIndex);
            }
        }

        //	return the combined table info
        return new DataBindingTableInfo("", tabTableInfo.getCoordSys(), colNames, colTypes, firstBindColumn, tabTableInfo.getPrimaryKeyInfo(), tabTableInfo.hasRaster(), tabTableInfo.getBounds());
    }
    
    /**
     * The parameter m_bindDP shadows the field of the same name.
     */
    private FeatureSet getDataBindingFeatureSet(String[] bindTableDataColumns, FeatureSet tabFS, DataBindingTableDescHelper dataBindingTableDescHelper, JDBCDataProvider m_bindDP) throws Exception {
        FeatureSet dataBindingFS = null;
        
        Connection con = m_bindDP.getConnection();
        try {
            String driver = con.getMetaData().getDriverName();
            // The lower-cased driver name picks the subclass. The connection is used only for that
            // and is returned in finally, even if reading the metadata fails.
            boolean isPostgres = (driver.toLowerCase().contains("postgres"));
            
            if (isPostgres) {
                dataBindingFS = new PostgresDataBindingFeatureSet(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
            } else {
                dataBindingFS = new DataBindingFeatureSetExt(bindTableDataColumns, tabFS, dataBindingTableDescHelper, m_bindDP);
            }
            
        } finally {
            m_bindDP.returnConnection(con);
        }
        
        return dataBindingFS;
    }
    
    private FeatureSet getDataBindingFeatureSet(String[] cols, String[] bindTableDataColumns, String query, JDBCDataProvider m_bindDP, DataProvider m_tabDP, DataBindingTableDescHelper dataBindingTableDescHelper, CoordSys coordSys, QueryParams queryParams) throws Exception {
        FeatureSet dataBindingFS = null;
        
        Connection con = m_bindDP.getConnection();
        try {
            String driver = con.getMetaData().getDriverName();
            boolean isPostgres = (driver.toLowerCase().contains("postgres"));
            
            if (isPostgres) {
                dataBindingFS = new PostgresDataBindingFeatureSet(cols, bindTableDataColumns, query, m_bindDP, m_tabDP, dataBindingTableDescHelper, coordSys, queryParams);
            } else {
                dataBindingFS = new DataBindingFeatureSetExt(cols, bindTableDataColumns, query, m_bindDP, m_tabDP, dataBindingTableDescHelper, coordSys, queryParams);
            }
            
        } finally {
            m_bindDP.returnConnection(con);
        }
        
        return dataBindingFS;
    }
    
    /**
     * Non-static inner class, so each instance keeps a reference to the enclosing provider.
     */
    class DataBindingFeatureSetExt extends DataBindingFeatureSet {
        
        public DataBindingFeatureSetExt(String[] columns, FeatureSet tabFS, DataBindingTableDescHelper dataBindingTableDescHelper, JDBCDataProvider jdbcDataProvider) throws Exception {
            super(columns, tabFS, dataBindingTableDescHelper, jdbcDataProvider);
        }
        
        public DataBindingFeatureSetExt(String[] cols, String[] bindTableDataColumns, String query, JDBCDataProvider m_bindDP, DataProvider m_tabDP, DataBindingTableDescHelper dataBindingTableDescHelper, CoordSys coordSys, QueryParams queryParams) throws Exception {
            super(cols, bindTableDataColumns, query, m_bindDP, m_tabDP, dataBindingTableDescHelper, coordSys, queryParams);
        }
        
        /**
         * Maps a JDBC type to a numeric column type code, and unlisted types give -1. BINARY
         * shares 7 with the character types, and TINYINT, BIGINT and INTEGER share 4.
         */
        protected int convertColType(int dbType, String colType) {
            final int TYPE_NONE = -1;
            int ret = TYPE_NONE;
            switch (dbType) {
            	case Types.LONGNVARCHAR:ret = 7;		break;
            	case Types.NCHAR:		ret = 7;		break;
            	case Types.NVARCHAR:	ret = 8;		break;
            	case Types.BIT:			ret = 1;		break;
            	case Types.TINYINT:		ret = 4;		break;
            	case Types.BIGINT:		ret = 4;		break;
            	case Types.BINARY:		ret = 7;		break;
            	case Types.LONGVARCHAR:	ret = 7;		break;
            	case Types.CHAR:
            	case Types.VARCHAR: 	ret = 7;		break;
            	case Types.NUMERIC:		ret = 9;		break;
            	case Types.DECIMAL: 	ret = 9;		break;
            	case Types.INTEGER: 	ret = 4;		break;
            	//a smallint column may actually hold a boolean
            	case Types.SMALLINT:
            		// The comparison is case-sensitive, so colType must be non-null for SMALLINT
            		// columns, and only exactly boolean gives 1.
            		if (colType.equals("boolean")) { 
            			ret = 1;
            			break;
            		}
            		ret = 3;
            		break;
            	case Types.FLOAT:		ret = 5;		break;
            	case Types.DOUBLE:		ret = 6;		break;
            	case Types.DATE:
            	case Types.TIME:
            	case Types.TIMESTAMP:	ret = 8;		break;
            	default:
            		break;
            }
            
            return ret;
        }
    }

}
