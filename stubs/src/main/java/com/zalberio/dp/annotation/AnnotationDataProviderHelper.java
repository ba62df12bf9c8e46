/* Stand-in for the mapping engine: describes an in-memory table (its TableInfo) that an AnnotationDataProvider
   holds; without one, the table takes the columns of the first feature added. */
package com.zalberio.dp.annotation;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableInfo;

import java.io.Serializable;

public class AnnotationDataProviderHelper implements DataProviderHelper, Serializable {

    private final TableInfo tableInfo;

    public AnnotationDataProviderHelper() {
        this(null);
    }

    public AnnotationDataProviderHelper(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }
}
