/*
 * Splits the histogram's span from min to max into numberRanges equal steps and returns the upper
 * bound of each step; the last bound is max rounded up.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;

import java.util.Vector;

public class DistributionEqualRanges extends AbstractDistribution {

    protected Vector buildObbelioBreaks (int numberRanges, ColumnStatistics colStats) {
        Histogram histogram = colStats.getHistogram();
        Vector breaks = new Vector();
        if (histogram == null) { throw new NullPointerException("Histogram is null"); }

        double min = histogram.getMin().getDouble();
        double max = histogram.getMax().getDouble();
        double diff = max - min;
        double delta = diff / numberRanges;
        double i = min + delta;

        for (int j = 0; j < numberRanges; j++) {
            if (j == numberRanges - 1) {
                max = roundUp(max);
                breaks.add(new Attribute(max));
            } else {
                // The rounded value replaces i, so each later break is the previous rounded break
                // plus delta. Without rounding, min 0, max 10 and 4 ranges give 2.5, 5, 7.5 and
                // 10.
                i = nearestAttribute(i);
                breaks.add(new Attribute(i));
            }
            i += delta;
        }
        return breaks;
    }

}
