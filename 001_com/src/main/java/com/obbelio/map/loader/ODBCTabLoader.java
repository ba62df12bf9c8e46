/*
 * Adds an ODBC table's TAB file to the map as a feature layer at position 0, with no seamless or
 * read-only handling before the insert.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.ODBCTable;
import com.obbelio.map.om.Table;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;

/**
 * Loader for TAB tables
 */
public class ODBCTabLoader implements TabLoader {
    /** The table */
    private ODBCTable table;

    public ODBCTabLoader(Table table) {
        // Throws a ClassCastException when given a table of another type.
        this.table = (ODBCTable)table;
    }

    @Override
    public FeatureLayer load(MapJ mapj, String name) throws Exception {
        File file = table.getFile();

        TABTableDescHelper TabDesc = new TABTableDescHelper(file.getName());
        TABDataProviderHelper DPHelper = new TABDataProviderHelper(file.getParent());
        LocalDataProviderRef MXDPRef = new LocalDataProviderRef(DPHelper);
        // The returned layer is cast through Object so it can be returned as a FeatureLayer.
        return (FeatureLayer)(Object)mapj.getLayers().insertLayer(MXDPRef, TabDesc, 0, name);
    }
}
