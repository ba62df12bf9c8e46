/*
 * Static entry points that build class breaks for a column. Each one picks or accepts a
 * Distribution, calls its buildBreaks with a rounding step and the mapJ flag, and in the RoundOff
 * overloads sends the result through a second rounding pass. Overloads without a step pass 0, so
 * the distribution leaves its breaks unrounded.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.util.RoundOff;

import java.util.Vector;

public class Bucketer {

    /**
     * Codes accepted by the int-coded computeDistribution overload.
     */
    public static final int DISTRIBUTION_TYPE_EQUAL_RANGES = 0;
    public static final int DISTRIBUTION_TYPE_EQUAL_COUNT = 1;
    public static final int DISTRIBUTION_TYPE_STANDARD_DEVIATION = 2;
    public static final int DISTRIBUTION_TYPE_OBBELIO = 99;
    public static final int DISTRIBUTION_TYPE_CUSTOM = 100;
    public static final int DISTRIBUTION_TYPE_INDIVIDUAL = 101;
    public static final int DISTRIBUTION_TYPE_PROPORTIONAL = 102;

    public Bucketer() {}

    public static Vector computeDistribution(int numberRanges, ColumnStatistics columnStatistics) {
        Distribution distribution = new DistributionEqualCount ();
        return distribution.buildBreaks (numberRanges, columnStatistics, 0, false);
    }
    public static Vector computeMapJDistribution(int numberRanges, ColumnStatistics columnStatistics) {
        Distribution distribution = new DistributionEqualCount ();
        return distribution.buildBreaks (numberRanges, columnStatistics, 0, true);
    }
    public static Vector computeDistribution(
            int numberRanges, ColumnStatistics columnStatistics,
            int distributionCode, double roundBy) {
        Distribution distribution = null;
        // Only codes 0 to 2 are handled. Any other code, OBBELIO and CUSTOM included, leaves
        // distribution null, and buildBreaks then throws NullPointerException.
        if (distributionCode == Bucketer.DISTRIBUTION_TYPE_EQUAL_RANGES) {
            distribution = new DistributionEqualRanges ();
        } else if (distributionCode == Bucketer.DISTRIBUTION_TYPE_EQUAL_COUNT) {
            distribution = new DistributionEqualCount ();
        } else if (distributionCode == Bucketer.DISTRIBUTION_TYPE_STANDARD_DEVIATION) {
            distribution = new DistributionStandardDeviation ();
        }
        return distribution.buildBreaks (numberRanges, columnStatistics, roundBy, false);
    }
    public static Vector computeDistribution(
            int numberRanges, ColumnStatistics columnStatistics,
            Distribution distribution) {
        return distribution.buildBreaks (numberRanges, columnStatistics, 0, false);
    }
    public static Vector computeMapJDistribution(
            int numberRanges, ColumnStatistics columnStatistics,
            Distribution distribution) {
        return distribution.buildBreaks (numberRanges, columnStatistics, 0, true);
    }
    /**
     * Rounds twice. The distribution first rounds with roundOffValue, then roundBreaks applies the
     * separately supplied roundOff, which may use a different step. A null roundOff skips the
     * second pass.
     */
    public static Vector computeDistribution(
            int numberRanges, ColumnStatistics columnStatistics,
            Distribution distribution, RoundOff roundOff, double roundOffValue ) {
        return roundBreaks(
                distribution.buildBreaks (numberRanges,columnStatistics, roundOffValue, false),
                roundOff);
    }
    public static Vector computeMapJDistribution(
            int numberRanges, ColumnStatistics columnStatistics,
            Distribution distribution, RoundOff roundOff, double roundOffValue ) {
        return roundBreaks(
                distribution.buildBreaks (numberRanges,columnStatistics, roundOffValue, true),
                roundOff);
    }

    /**
     * Rewrites the vector in place and returns the same object. Every break but the last is moved
     * to its nearest rounded value, and the last is rounded up. Removing and reinserting at index
     * i keeps both the order and the size, so the loop bound does not change. The casts require
     * every element to be an Attribute.
     */
    private static Vector roundBreaks (Vector breaks, RoundOff roundOff) {
        if (roundOff == null) { return breaks; }
        for (int i=0; i<breaks.size(); i++) {
            if (i==breaks.size()-1) {
                Attribute att = roundOff.roundUp(((Attribute)breaks.elementAt(i)));
                breaks.remove(i);
                breaks.insertElementAt(att, i);
            }
            else {
                Attribute att = nearestAttribute(((Attribute)breaks.elementAt(i)), roundOff);
                breaks.remove(i);
                breaks.insertElementAt(att, i);
            }
        }
        return breaks;
    }
    /**
     * Uses the same rule as AbstractDistribution.nearestAttribute but returns the Attribute
     * itself. The lower result wins only when strictly closer, so a value midway between the two
     * maps to the upper one.
     */
    private static Attribute nearestAttribute (Attribute att, RoundOff roundOff) {
        double base = att.getDouble();
        Attribute min = roundOff.roundDown(att);
        Attribute max = roundOff.roundUp(att);
        if (base - min.getDouble() < max.getDouble()-base) {
            return min;
        } else {
            return max;
        }
    }
}
