/* Stand-in for the mapping engine: the provider that a TABDataProviderHelper names: the TABDataProvider of its
   folder. */
package com.zalberio.dp.tab;

import com.zalberio.tab.dp.TABDataProvider;

public class DataProviderImpl extends TABDataProvider {

    public DataProviderImpl(TABDataProviderHelper helper) {
        super(helper.getFolder());
    }
}
