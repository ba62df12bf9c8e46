/* Stand-in for the mapping engine: the two providers of a data binding: the TAB file with the geometries and
   the JDBC source with the bound data. */
package com.zalberio.dp.databinding;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;

import java.io.Serializable;

public class DataBindingDataProviderHelper implements DataProviderHelper, Serializable {

    private final TABDataProviderHelper geoDataProviderHelper;
    private final JDBCDataProviderHelper joinDataProviderHelper;

    public DataBindingDataProviderHelper(TABDataProviderHelper geoDataProviderHelper,
            JDBCDataProviderHelper joinDataProviderHelper) {
        this.geoDataProviderHelper = geoDataProviderHelper;
        this.joinDataProviderHelper = joinDataProviderHelper;
    }

    public TABDataProviderHelper getGeoDataProviderHelper() {
        return geoDataProviderHelper;
    }

    public JDBCDataProviderHelper getJoinDataProviderHelper() {
        return joinDataProviderHelper;
    }
}
