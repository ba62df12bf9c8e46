/* Stand-in for the mapping engine: statistics of a column. */
package com.zalberio.dp;

public interface ColumnStatistics {

    int getCount();

    Attribute getMin();

    Attribute getMax();

    double getMean();

    double getStandardDeviation();

    Histogram getHistogram();
}
