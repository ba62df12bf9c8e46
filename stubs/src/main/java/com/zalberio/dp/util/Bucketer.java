/* Stand-in for the mapping engine: computes the breaks of the ranges of a ranged theme from a
   column's statistics. */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;

import java.util.Vector;

public class Bucketer {

    /** Ranges of equal width between the minimum and the maximum. */
    private static final int DISTRIBUTION_TYPE_EQUAL_RANGES = 0;

    private Bucketer() {
    }

    /** The upper bound of each of count ranges, as Attributes; the last one is the maximum. */
    public static Vector computeDistribution(int count, ColumnStatistics stats, int distributionType) {
        if (distributionType != DISTRIBUTION_TYPE_EQUAL_RANGES) {
            throw new IllegalArgumentException("Unsupported distribution type: " + distributionType);
        }
        double min = stats.getMin().getDouble();
        double max = stats.getMax().getDouble();
        Vector breaks = new Vector();
        for (int i = 1; i <= count; i++) {
            breaks.add(new Attribute(i == count ? max : min + (max - min) * i / count));
        }
        return breaks;
    }
}
