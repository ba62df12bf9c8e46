/* Stand-in for the mapping engine: names a TAB table (its file name) in the folder of its TABDataProviderHelper. */
package com.zalberio.dp.tab;

import com.zalberio.dp.util.TableDescHelperImpl;

public class TABTableDescHelper extends TableDescHelperImpl {

    public TABTableDescHelper(String tableName) {
        super(tableName);
    }
}
