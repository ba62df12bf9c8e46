/*
 * Holds an integer counter that starts at zero and goes up by one on each next() call.
 */
package com.obbelio.map.om.support;

public class CounterContext {
    private int counter = 0;

    public int getCounter() {
        return counter;
    }

    public void next() {
        counter++;
    }
}
