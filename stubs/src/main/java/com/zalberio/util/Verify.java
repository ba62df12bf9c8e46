/* Stand-in for the mapping engine: argument checks that throw IllegalArgumentException. */
package com.zalberio.util;

public class Verify {

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void greaterThan(int value, int limit, String name) {
        if (value <= limit) {
            throw new IllegalArgumentException(name + " must be greater than " + limit + ": " + value);
        }
    }
}
