/* Stand-in for the mapping engine: thrown when a value can't be converted. */
package com.zalberio.dp;

public class ConversionException extends RuntimeException {

    public ConversionException() {
    }

    public ConversionException(String message) {
        super(message);
    }
}
