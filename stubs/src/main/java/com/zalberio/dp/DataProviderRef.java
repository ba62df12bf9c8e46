/* Stand-in for the mapping engine: a reference from a layer to its data provider. */
package com.zalberio.dp;

public interface DataProviderRef {

    DataProviderHelper getDataProviderHelper();

    DataProvider locateDataProvider(String key) throws Exception;
}
