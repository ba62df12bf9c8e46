/*
 * Builds break values for a column from its histogram and statistics. Bars whose cut-offs lie more
 * than two standard deviations from the mean are split off into low and high extreme ranges, and
 * the central bars are described either by their own cut-offs or by rounded percentiles. Breaks
 * are appended in order: an optional zero pair, the low extremes, the central breaks, then the
 * high extremes, and finally two zeros are inserted in front. percentile derives its values from
 * cumulative bar counts, using a total that getSize caches in the size field.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DistributionMIGPCT extends AbstractDistribution {

    private static Log log = LogFactory.getLog(DistributionMIGPCT.class);

    /**
     * Total record count across the histogram bars, -1 until getSize first runs; once set it is
     * kept for the life of the instance, even if a different histogram is passed later.
     */
    private int size = -1;

    protected Vector buildObbelioBreaks(int numberRanges, ColumnStatistics colStats) {

    	log.trace("DistributionMIGPCT");

        //
        // Warning:
        //
        // We don't care about parameter numberRanges
        //
        Vector breaks = new Vector();
        int deltaBreaks = 0;
        Histogram histogram = colStats.getHistogram();
        // A zero first cut-off gets its own pair of zero breaks; deltaBreaks then shifts the bar
        // indexes used for zoomed central values past that bar.
        if (histogram.getCutOff(0) == 0.0) {
            breaks.addElement (new Attribute(0));
            breaks.addElement (new Attribute(0));
            deltaBreaks++;
        }
        // Computing Extrem Values
        Vector extremeLow = new Vector();
        Vector extremeHigh = new Vector();

        // Called here so the total is cached before percentile needs it.
        getSize(histogram);
        int nbg = 0;
        int nbr = 0;
        double min = 0;
        double max = 0;

        for (int i = 0; i < histogram.getNumBars(); i++) {
            // Bars with cut-off 0.0 join no class; nbg counts the central bars, nbr sums their
            // records, and min and max bound their cut-offs.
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
            // A low-extreme range starts at its rounded-down first cut-off. With one extreme bar
            // it ends at that same value, otherwise at the rounded-up last cut-off plus
            // roundOffValue.
            breaks.addElement (new Attribute(roundDown(((Attribute)extremeLow.elementAt (0)).getDouble())));
            if (extremeLow.size() == 1) {
                breaks.addElement (new Attribute(((Attribute)extremeLow.elementAt (extremeLow.size() - 1)).getDouble()));
            } else {
                breaks.addElement (new Attribute(roundUp(((Attribute)extremeLow.elementAt (extremeLow.size() - 1)).getDouble() +roundOffValue )));
            }
        }

        //
        // Zoomed Central Values
        //
        if ((nbg <= 3 && nbr <= 10) || (nbg <= 4 && nbr > 10)) {
            // Few central bars (at most 3 with up to 10 records, or at most 4 with more) each get
            // a pair of equal breaks at their own cut-off. These are read by index on the
            // assumption that bars ascend, so the zero bar and the low extremes come first.
            for (int i = 0; i < nbg; i++) {
                breaks.addElement (new Attribute(histogram.getCutOff(i + extremeLow.size() + deltaBreaks)));
                breaks.addElement (new Attribute(histogram.getCutOff(i + extremeLow.size() + deltaBreaks)));
            }
        } else if (nbg <= 10) {
            breaks.addElement (new Attribute(roundDown(min)));
            // Percentiles here are taken over every bar, extremes included, not only the central
            // ones.
            breaks.addElement (new Attribute(nearestAttribute(getValue(histogram, 20))));
            breaks.addElement (new Attribute(nearestAttribute(getValue(histogram, 80))));
            breaks.addElement (new Attribute(roundUp(max)));
        } else {
            breaks.addElement (new Attribute(roundDown(min)));
            breaks.addElement (new Attribute(nearestAttribute(getValue(histogram, 20))));
            breaks.addElement (new Attribute(nearestAttribute(getValue(histogram, 50))));
            breaks.addElement (new Attribute(nearestAttribute(getValue(histogram, 80))));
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
                breaks.addElement (new Attribute(roundUp (((Attribute)extremeHigh.elementAt (extremeHigh.size() - 1)).getDouble() + roundOffValue)));
            }
        }

        // Insertions of a zeroth break value + an element for a zeroth range
        breaks.insertElementAt(new Attribute(0),0);
        breaks.insertElementAt(new Attribute(0),0);

        return breaks;
    }

    private double getValue(Histogram histogram, double percentile) {
        return percentile(histogram, percentile);
    }

    private double percentile(Histogram histogram, double percentile) {
        int size = getSize(histogram);

        // Scales the percent to a fraction; index is the truncated rank among all records.
        percentile /= 100f;

        // Example: counts 3, 5 and 2 with cut-offs 1, 2 and 4 give a size of 10. The 20th
        // percentile gives index 2, which is reached at bar 0, so the result is the midpoint 1.5.
        int index = (int) (percentile * size);

        int current = 0;
        for (int i = 0; i < histogram.getNumBars(); i++) {
            current += histogram.getCount(i);
            if (current >= index) {
                if (i == histogram.getNumBars() - 1) {
                    return histogram.getCutOff (i);
                } else {
                    // midpoint between this cut-off and the next one
                    return histogram.getCutOff(i) + (histogram.getCutOff(i + 1) - histogram.getCutOff(i)) / 2f;
                }
            }
        }
        // Reached only when the cumulative count never reaches index, as with a histogram that has
        // no bars.
        throw new RuntimeException("Impossible state occured");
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
}
