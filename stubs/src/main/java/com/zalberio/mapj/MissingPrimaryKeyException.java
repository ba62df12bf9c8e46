/* Stand-in for the mapping engine: thrown when a table has no primary key. */
package com.zalberio.mapj;

public class MissingPrimaryKeyException extends Exception {

    public MissingPrimaryKeyException(String message) {
        super(message);
    }
}
