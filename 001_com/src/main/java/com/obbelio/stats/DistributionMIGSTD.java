/*
 * Builds break values like DistributionMIGPCT, with the same zero pair, two-standard-deviation
 * extreme ranges and zoomed case, but places the central breaks at the mean and at fractions of
 * the standard deviation around it. isNormalDistribution then checks that the outermost ranges
 * hold enough records. If they do, a single zero break is put first; otherwise the whole result is
 * replaced by what buildBreaks returns on a new DistributionMIGPCT.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DistributionMIGSTD extends AbstractDistribution {

    private static Log log = LogFactory.getLog(DistributionMIGSTD.class);
    
    /**
     * Cached total of bar counts, set by the first getSize call and kept for the life of the
     * instance.
     */
    private int size = -1;

    protected Vector buildObbelioBreaks(int numberRanges, ColumnStatistics colStats) {

    	log.trace("DistributionMIGSTD");

        Vector breaks = new Vector();
        int deltaBreaks = 0;
        Histogram histogram = colStats.getHistogram();
        // A zero first cut-off gets a pair of zero breaks, and deltaBreaks skips that bar when
        // central cut-offs are read by index.
        if (histogram.getCutOff(0) == 0.0) {
            breaks.addElement (new Attribute(0));
            breaks.addElement (new Attribute(0));
            deltaBreaks++;
        }
        // Computing Extrem Values
        Vector extremeLow = new Vector();
        Vector extremeHigh = new Vector();

        getSize(histogram);
        int nbg = 0;
        int nbr = 0;
        double min = 0;
        double max = 0;

        for (int i = 0; i < histogram.getNumBars(); i++) {
            // Cut-offs below the mean minus two deviations are low extremes and those above the
            // mean plus two are high extremes. Nonzero ones in between are central: nbg counts
            // those bars, nbr their records, and min and max bound them.
            if (histogram.getCutOff(i) != 0.0) {
                if (histogram.getCutOff(i) < colStats.getMean() - 2 * colStats.getStandardDeviation()) {
                    extremeLow.addElement (new Attribute(histogram.getCutOff(i)));
                } else if (histogram.getCutOff(i) > colStats.getMean() + 2 * colStats.getStandardDeviation()) {
                    extremeHigh.addElement (new Attribute(histogram.getCutOff(i)));
                } else {
                    if (nbg == 0) {
                        min = histogram.getCutOff(i);
                        max = histogram.getCutOff (i);
                    }
                    if (histogram.getCutOff(i) < min) {
                        min = histogram.getCutOff(i);
                    }
                    if (histogram.getCutOff(i) > max) {
                        max = histogram.getCutOff(i);
                    }
                    nbg++;
                    nbr += histogram.getCount(i);
                }
            }
        }

        //
        // Extremes
        //
        if (extremeLow.size() > 0) {
            breaks.addElement (new Attribute(roundDown(((Attribute)extremeLow.elementAt (0)).getDouble())));
            if (extremeLow.size() == 1) {
                breaks.addElement (new Attribute(((Attribute)extremeLow.elementAt (extremeLow.size() - 1)).getDouble()));
            } else {
                breaks.addElement (new Attribute(roundUp(((Attribute)extremeLow.elementAt (extremeLow.size() - 1)).getDouble() + roundOffValue)));
            }
        }

        //
        // Zoomed Central Values
        //
        if ((nbg <= 3 && nbr <= 10) || (nbg <= 4 && nbr > 10)) {
            for (int i = 0; i < nbg; i++) {
                breaks.addElement (new Attribute(histogram.getCutOff(i + extremeLow.size() + deltaBreaks)));
                breaks.addElement (new Attribute(histogram.getCutOff(i + extremeLow.size() + deltaBreaks)));
            }
        } else if (nbg <= 10) {
            // Example: a mean of 50 and a deviation of 10 give inner breaks at the nearest of 45
            // and 55 here; with more than 10 central bars the next branch uses 43, 50 and 57.
            breaks.addElement (new Attribute(roundDown(min)));
            breaks.addElement (new Attribute(nearestAttribute(colStats.getMean() - 0.5* colStats.getStandardDeviation())));
            breaks.addElement (new Attribute(nearestAttribute(colStats.getMean() + 0.5 * colStats.getStandardDeviation())));
            breaks.addElement (new Attribute(roundUp(max)));
        } else {
            breaks.addElement (new Attribute(roundDown(min)));
            breaks.addElement (new Attribute(nearestAttribute(colStats.getMean() - 0.7 * colStats.getStandardDeviation())));
            breaks.addElement (new Attribute(nearestAttribute(colStats.getMean())));
            breaks.addElement (new Attribute(nearestAttribute(colStats.getMean() + 0.7 * colStats.getStandardDeviation())));
            breaks.addElement (new Attribute(roundUp(max)));
        }

        //
        // Extremes
        //
        if (extremeHigh.size() > 0) {
            breaks.addElement (new Attribute(roundDown(((Attribute)extremeHigh.elementAt (0)).getDouble())));
            if (extremeHigh.size() == 1) {
                breaks.addElement (new Attribute(((Attribute)extremeHigh.elementAt (extremeHigh.size() - 1)).getDouble() ));
            } else {
                breaks.addElement (new Attribute(roundUp(((Attribute)extremeHigh.elementAt (extremeHigh.size() - 1)).getDouble() + roundOffValue)));
            }
        }

        //
        // Test if we are in a normal distribution, otherwise fall back to percentiles
        //
        // nbg = Number of groups
        if (isNormalDistribution (breaks, nbg, histogram)) {
            // Only one zero goes in front here, where the percentile class inserts two.
            breaks.insertElementAt(new Attribute(0),0);
        } else {
            // A fresh instance is used, so its size cache starts unset; numberRanges is passed as
            // 0 and the current roundOffValue is carried over.
            DistributionMIGPCT mi = new DistributionMIGPCT ();
            breaks = mi.buildBreaks (0, colStats, roundOffValue, false);
        }

        return breaks;
    }
    
    public int getSize(Histogram histogram) {
        if (size == -1) {
            size = 0;
            for (int i = 0; i < histogram.getNumBars(); i++) {
                size += histogram.getCount(i);
            }
        }
        return size;
    }

    /**
     * Treats the first two and the last two breaks as the lowest and highest ranges and counts the
     * records in the consecutive bars from each end that fall in them. Returns true only when both
     * counts exceed a fraction of nbg, and needs at least two breaks.
     */
    private boolean isNormalDistribution (Vector breaks, int nbg, Histogram histo) {

        int borne = 10;

        double [] minBorne = new double [2];
        double [] maxBorne = new double [2];

        minBorne[0] = ((Attribute)breaks.elementAt (0)).getDouble();
        minBorne[1] = ((Attribute)breaks.elementAt (1)).getDouble();

        maxBorne [0] = ((Attribute)breaks.elementAt (breaks.size() -2)).getDouble();
        maxBorne [1] = ((Attribute)breaks.elementAt (breaks.size() -1)).getDouble();

        int countMin = 0;
        int countMax = 0;
        int i = 0;

        // Counts from the first bar while its cut-off lies in [minBorne[0], minBorne[1]), or
        // equals that value when both bounds are the same; the first bar outside stops the count.
        while (i < histo.getNumBars() &&
               (
                    (
                     histo.getCutOff (i) >= minBorne [0] &&
                     histo.getCutOff (i) < minBorne [1]
                    ) ||
                     (
                       minBorne [0] == minBorne [1] &&
                       histo.getCutOff (i) == minBorne [0]
                     )
               )) {
            countMin += histo.getCount (i++);
        }

        i = histo.getNumBars() -1;

        // Does the same from the last bar down, except that the last bar may also sit on the upper
        // bound itself.
        while (i >= 0 &&
               (
                    (
                      histo.getCutOff (i) >= maxBorne [0] &&
                      histo.getCutOff (i) < maxBorne [1]
                    ) ||
                    (
                      maxBorne [0] == maxBorne [1] &&
                      histo.getCutOff (i) == maxBorne [0]
                    ) ||
                    (
                        i == histo.getNumBars() -1 &&
                        histo.getCutOff (i) >= maxBorne [0] &&
                        histo.getCutOff (i) <= maxBorne [1]
                    )
               )) {
            countMax += histo.getCount(i--);
        }

        // With at most 3 central bars each end must hold more than 0.12 times nbg records,
        // otherwise more than 0.10 times nbg: for an nbg of 20 that means at least 3 records at
        // each end.
        if (nbg <= borne && nbg <= 3) {
            if (countMin > 0.12f * nbg) {
                if (countMax > 0.12f * nbg) {
                    return true;
                }
            }
            return false;
        } else {
            if (countMin > 0.10f * nbg) {
                if (countMax > 0.10f * nbg) {
                    return true;
                }
            }
            return false;
        }
    }
}
