/* Stand-in for the mapping engine: how a rendition column is written. */
package com.zalberio.dp;

import java.io.Serializable;

public final class RenditionType implements Serializable {

    public static final RenditionType none = new RenditionType(0);
    public static final RenditionType mapbasic = new RenditionType(1);
    public static final RenditionType mapxtreme = new RenditionType(2);
    /** The type is read from the table's catalog. */
    public static final RenditionType determine = new RenditionType(3);

    private static final RenditionType[] ALL = { none, mapbasic, mapxtreme, determine };

    private final int value;

    private RenditionType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public static RenditionType getRenditionType(int value) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].value == value) {
                return ALL[i];
            }
        }
        throw new IllegalArgumentException("Unknown rendition type: " + value);
    }

    private Object readResolve() {
        return getRenditionType(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
