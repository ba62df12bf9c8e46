/* Stand-in for the mapping engine: column statistics from given values. */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;


public class ColumnStatisticsImpl implements ColumnStatistics {

    protected Attribute min;
    protected Attribute max;
    protected int count;
    protected double mean;
    protected double standardDeviation;
    protected Histogram histogram;

    protected ColumnStatisticsImpl() {
    }

    public ColumnStatisticsImpl(Attribute min, Attribute max, int count, double mean, double standardDeviation,
            Histogram histogram) {
        this.min = min;
        this.max = max;
        this.count = count;
        this.mean = mean;
        this.standardDeviation = standardDeviation;
        this.histogram = histogram;
    }

    public int getCount() { return count; }
    public Attribute getMin() { return min; }
    public Attribute getMax() { return max; }
    public double getMean() { return mean; }
    public double getStandardDeviation() { return standardDeviation; }
    public Histogram getHistogram() { return histogram; }
}
