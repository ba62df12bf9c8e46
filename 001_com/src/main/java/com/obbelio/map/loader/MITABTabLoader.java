/*
 * Adds a table's TAB file to the map as a feature layer at position 0, first calling a workspace
 * helper on the file when the table is seamless and not read-only.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.MITABTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.WorkspaceUtils;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;

/**
 * Loader for TAB tables
 */
public class MITABTabLoader implements TabLoader {
    /** The table */
    private MITABTable table;

    public MITABTabLoader(Table table) {
        // A table of any other type fails here with a ClassCastException.
        this.table = (MITABTable)table;
    }

    @Override
    public FeatureLayer load(MapJ mapj, String name) throws Exception {
        File file = table.getFile();

        // The null check must come first, so the later calls on getMapInfoTable never run on null.
        if(table.getMapInfoTable() != null && table.getMapInfoTable().isSeamless() &&
                !table.getMapInfoTable().isReadonly()) { // do not write anything for read-only seamless
            WorkspaceUtils.addTableReadOnlyBeforeMetadata(table.getFile());
        }
        TABTableDescHelper TabDesc = new TABTableDescHelper(file.getName());
        // The descriptor gets only the file name and the provider gets the parent folder, so both
        // are needed to find the file.
        TABDataProviderHelper DPHelper = new TABDataProviderHelper(file.getParent());
        LocalDataProviderRef MXDPRef = new LocalDataProviderRef(DPHelper);
        return (FeatureLayer)(Object)mapj.getLayers().insertLayer(MXDPRef, TabDesc, 0, name);
    }
}
