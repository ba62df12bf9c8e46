/* Stand-in for the mapping engine: a reusable buffer of doubles for geometry arithmetic. */
package com.zalberio.util;

public class DoubleArrayCache {

    private double[] array;
    private final int increment;

    /** A buffer of initialSize doubles that grows by at least increment when more are asked. */
    public DoubleArrayCache(int initialSize, int increment) {
        this.array = new double[initialSize];
        this.increment = increment;
    }

    /** An array of at least size doubles; its content is not kept between calls. */
    public double[] get(int size) {
        if (array.length < size) {
            array = new double[Math.max(size, array.length + increment)];
        }
        return array;
    }
}
