/*
 * Runs a simple SQL query over a feature layer in memory. Every feature is fetched with all
 * columns. The listener gets the table info first, then either the whole feature set when there is
 * no where clause, or each feature that passes a filter built from the clause's column, operator
 * and value.
 */
package com.obbelio.map.loader;

import com.obbelio.db.SQLParser2;
import com.obbelio.map.tools.browse.server.filter.FeatureFilter;
import com.obbelio.map.tools.browse.server.filter.FeatureFilterFactory;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryHelper {

	public interface QueryEventListener {
		public void init(TableInfo tableInfo) throws Exception;
		public void featureSetSelected(FeatureSet fs) throws Exception;
		public void featureSelected(Feature f) throws Exception;
	}
	
	private static QueryParams QUERY_PARAMS= QueryParams.ALL_PARAMS;

	public static void query(String query, FeatureLayer featureLayer, QueryEventListener queryEventListener) throws Exception {
		SQLParser2 sqlParser =  new SQLParser2(query);
		sqlParser.parse();
		String whereClause = sqlParser.getWhereClause();
		String columnName = null;
		String operation = null;
		String numericConstraint = null;
		if (whereClause != null) {
			// Tokens are quoted strings, words, comparison operators or like/contient, and only
			// the first three are used. Example: NAME = 'Paris' yields NAME, = and 'Paris', and
			// the quotes are then stripped to Paris. A clause with fewer than three tokens makes
			// group() throw IllegalStateException.
			Pattern p = Pattern.compile("['\"]+[\\p{L}_ 0-9%.\\-]+['\"]+|[\\p{L}_0-9%.\\-]+|[<>=]+|like|contient");
			Matcher m = p.matcher(whereClause);
			
			m.find();
			columnName = m.group().trim();
			m.find();
			operation = m.group().trim();
			m.find();
			numericConstraint = m.group().trim();
			if(numericConstraint.startsWith("'") || numericConstraint.startsWith("\"")){
				numericConstraint = numericConstraint.substring(1,numericConstraint.length()-1);
			}
		}
		
		
		TableInfo ti = featureLayer.getTableInfo();
		List columnsVector = new ArrayList();
		for (int i=0;i<ti.getColumnCount();i++) {
			columnsVector.add(ti.getColumnName(i));
		}
		FeatureSet fs = featureLayer.searchAll(columnsVector, QUERY_PARAMS);
		try {
			queryEventListener.init(fs.getTableInfo());
			if (fs != null) {
				if(sqlParser.getWhereClause() == null){
					queryEventListener.featureSetSelected(fs);
				} else {
					FeatureFilter ff = FeatureFilterFactory.getFilter(columnName, operation, numericConstraint);
					TableInfo ti2 = fs.getTableInfo();
		
					Feature feature = fs.getNextFeature();
					while(feature != null){
						if(ff.filterFeature(feature, ti2.getColumnIndex(columnName))) {
							queryEventListener.featureSelected(feature);
						}
						feature = fs.getNextFeature();
					}
				}
			}
		} finally{
			// The feature set is disposed even when a listener throws.
			fs.dispose();
		}
		
	}
}
