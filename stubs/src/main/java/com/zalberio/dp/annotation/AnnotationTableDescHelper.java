/* Stand-in for the mapping engine: names an in-memory annotation table. */
package com.zalberio.dp.annotation;

import com.zalberio.dp.util.TableDescHelperImpl;

public class AnnotationTableDescHelper extends TableDescHelperImpl {

    public AnnotationTableDescHelper() {
        this("annotation");
    }

    public AnnotationTableDescHelper(String tableName) {
        super(tableName);
    }
}
