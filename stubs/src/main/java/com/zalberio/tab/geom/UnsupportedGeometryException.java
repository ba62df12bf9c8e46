/* Stand-in for the mapping engine: a geometry that cannot be read into a feature. */
package com.zalberio.tab.geom;

public class UnsupportedGeometryException extends Exception {

    public UnsupportedGeometryException(String message) {
        super(message);
    }
}
