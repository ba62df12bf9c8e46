/* Stand-in for the mapping engine: a comparison operator of an attribute search. */
package com.zalberio.dp;

import java.io.Serializable;

public final class AttOperator implements Serializable {

    public static final AttOperator eq = new AttOperator("=");

    private final String symbol;

    private AttOperator(String symbol) {
        this.symbol = symbol;
    }

    /** The SQL comparison operator. */
    public String getOperator() {
        return symbol;
    }

    private Object readResolve() {
        return eq;
    }

    public String toString() {
        return symbol;
    }
}
