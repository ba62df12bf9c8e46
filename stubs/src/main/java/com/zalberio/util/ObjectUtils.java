/* Stand-in for the mapping engine: null-safe equality and hash codes. */
package com.zalberio.util;

public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The hash code of o, 0 for null. */
    public static int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
