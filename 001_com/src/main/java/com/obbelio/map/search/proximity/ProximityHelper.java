/*
 * Lists the column names of a feature layer's table in column index order, read from its table
 * info.
 */
package com.obbelio.map.search.proximity;

import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

public class ProximityHelper {
    public static List getAllColumnNames(FeatureLayer fLayer) 
		throws Exception
	{
	    TableInfo tableInfo = fLayer.getTableInfo();
		return ProximityHelper.getAllColumnsNames(tableInfo);
	}
	
	static List getAllColumnsNames(TableInfo theTableInfo) 
		throws Exception
	 {
	    List colNames = new ArrayList();
	    // A table with no columns gives an empty list.
	    for (int i = 0; i < theTableInfo.getColumnCount(); i++) {
			colNames.add(theTableInfo.getColumnName(i));
	    }
	    return colNames;
	 }
}
