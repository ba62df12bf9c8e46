/* Stand-in for the mapping engine: the distinct values of a column and how often each occurs,
   as bars in ascending value order. */
package com.zalberio.dp;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class Histogram {

    private final TreeMap<Attribute, Integer> bars = new TreeMap<Attribute, Integer>(new Comparator<Attribute>() {
        public int compare(Attribute a, Attribute b) {
            return a.compare(b);
        }
    });
    private Attribute min;
    private Attribute max;

    public Histogram() {
    }

    public Histogram(Attribute min, Attribute max) {
        this.min = min;
        this.max = max;
    }

    /** Counts one more occurrence of the value, widening min and max as needed. */
    public void addValue(Attribute value) {
        Integer count = bars.get(value);
        bars.put(value, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        if (min == null || value.compare(min) < 0) {
            min = value;
        }
        if (max == null || value.compare(max) > 0) {
            max = value;
        }
    }

    public int getNumBars() {
        return bars.size();
    }

    /** The number of occurrences of the value of the bar. */
    public int getCount(int barIndex) {
        return entry(barIndex).getValue().intValue();
    }

    /** The value of the bar. */
    public double getCutOff(int barIndex) {
        return entry(barIndex).getKey().getDouble();
    }

    public Attribute getMin() {
        return min;
    }

    public Attribute getMax() {
        return max;
    }

    private Map.Entry<Attribute, Integer> entry(int barIndex) {
        int i = 0;
        for (Map.Entry<Attribute, Integer> e : bars.entrySet()) {
            if (i++ == barIndex) {
                return e;
            }
        }
        throw new IndexOutOfBoundsException("bar " + barIndex);
    }
}
