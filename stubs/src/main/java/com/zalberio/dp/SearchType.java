/* Stand-in for the mapping engine: how a search region selects features: by their bounds (mbr), by any part
   inside (partial) or wholly inside (entire). */
package com.zalberio.dp;

import java.io.Serializable;

public final class SearchType implements Serializable {

    public static final SearchType mbr = new SearchType(0, "mbr");
    public static final SearchType partial = new SearchType(1, "partial");
    public static final SearchType entire = new SearchType(2, "entire");
    /** The search type used to find the features at a point. */
    public static final SearchType SEARCH_AT_POINT = partial;

    private final int value;
    private final String name;

    private SearchType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    private Object readResolve() {
        return value == 0 ? mbr : value == 1 ? partial : entire;
    }

    public String toString() {
        return name;
    }
}
