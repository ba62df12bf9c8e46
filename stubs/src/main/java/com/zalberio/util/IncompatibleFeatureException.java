/* Stand-in for the mapping engine: thrown when a feature does not fit the layer it is added to. */
package com.zalberio.util;

public class IncompatibleFeatureException extends Exception {

    public IncompatibleFeatureException(String message) {
        super(message);
    }
}
