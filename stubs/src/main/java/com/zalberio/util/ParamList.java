/* Stand-in for the mapping engine: named parameters describing a table. */
package com.zalberio.util;

import java.util.Properties;

public class ParamList {

    private final Properties params;

    public ParamList(Properties params) {
        this.params = params;
    }

    public String toString() {
        return params.toString();
    }
}
