package com.obbelio.map.tools.browse.select;

import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class provides an implementation of the SelectBy interface and adds
 * the setMapWrapper() method.  This class also offers a handful of utility functions
 * that may be useful.
 */
abstract class AbstractSelectBy implements SelectBy {
    /**
     * This is null until setMapWrapper is called.
     */
    protected MapWrapper mapWrapper;

    public void setMapWrapper(MapWrapper mapWrapper) {
        this.mapWrapper = mapWrapper;
    }

    /**
     * Returns the list of column names for the primary keys of the passed-in
     * FeatureLayer.
     * @param layer the FeatureLayer for which to get the primary key column names
     * @return the list of column names for the primary keys of the passed-in
     * FeatureLayer.
     * @throws Exception
     */
    protected List getPrimaryKeyColumnNames(FeatureLayer layer)
    throws Exception {
        // Names keep primary-key order. For example, key info {3, 0} gives the name of column 3,
        // then column 0. An empty key info gives an empty list.
        List list = new ArrayList();
        TableInfo tableInfo = layer.getTableInfo();
        int[] keys = tableInfo.getPrimaryKeyInfo();
        for (int i = 0; i < keys.length; i++) {
            list.add(tableInfo.getColumnName(keys[i]));
        }
        return list;
    }

    /**
     * Returns the list of column names for the passed-in FeatureLayer.
     * @param layer the FeatureLayer for which to get the column names
     * @return the list of column names for the passed-in FeatureLayer.
     * @throws Exception
     */
    protected List getColumnNames(FeatureLayer layer)
    throws Exception {
        List list = new ArrayList();
        TableInfo tableInfo = layer.getTableInfo();
        // Column indexes run from 0 to getColumnCount()-1.
        for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            list.add(tableInfo.getColumnName(i));
        }
        return list;
    }
}
