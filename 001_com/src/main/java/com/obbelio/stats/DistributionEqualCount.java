/*
 * Turns a column's sorted histogram into bs upper break values that split its records into ranges
 * of nearly equal size. It walks the histogram bar by bar and record by record until each range's
 * cumulative target is reached, and passes break values through the inherited nearestAttribute and
 * roundUp helpers.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Histogram;

import java.util.Vector;

public class DistributionEqualCount extends AbstractDistribution {

    protected Vector buildObbelioBreaks(int bs, ColumnStatistics cs) {
        Histogram h = cs.getHistogram();
        double to[] = new double [bs];
        double from[] = new double [bs];
        // #featuresPerRange = floor(lRecs / numberRanges) + 1 for the first (lRec % numberRanges ranges
        // #featuresPerRange = floor(lRecs / numberRanges)     for the remaining ranges
        int lRecs = cs.getCount();
        // Example: 10 records in 3 ranges give leftOver 1 and perRange 3, so the cumulative
        // targets in desiredCount are 4, 7 and 10.
        int leftOver = lRecs % bs;
        int perRange = lRecs / bs;
        int desiredCount = 0;
        int count = 0;
        int currentClass = 0;
        int currentElement = 0;
        double dVal = 0.0;
        for (int i=0; i<bs; i++) {
            desiredCount += (i<leftOver) ? perRange+1 : perRange;
            from[i] = (i==0)
                ? h.getMin().getDouble()
                : Math.min (to[i-1], h.getMax().getDouble());
            if (i<bs-1) {
                to[i] = from[i];
                // Each step consumes one record, and currentElement counts the records used inside
                // the current bar. When it reaches that bar's count the walk moves to the next
                // bar, so to[i] ends as the cut-off of the bar that holds the target record.
                while (count<desiredCount && currentClass<h.getNumBars()) {
                    to[i] = h.getCutOff(currentClass);
                    count += 1;
                    currentElement += 1;
                    if (currentElement==h.getCount(currentClass)) {
                        currentElement = 0;
                        currentClass += 1;
                    }
                }
                to[i] = nearestAttribute(to[i]);

                // Double escape to Ensure that to[i] != to[i+1]
                while (currentClass<h.getNumBars()) {
                    dVal = h.getCutOff (currentClass);
                    dVal = nearestAttribute(dVal);
                    if (dVal > to[i]) {
                        to[i] = dVal;
                        break;
                    }
                    count += 1;
                    currentElement += 1;
                    if (currentElement==h.getCount(currentClass)) {
                        currentElement = 0;
                        currentClass += 1;
                    }
                }
            } else {
                // The last range ends at the rounded-up cut-off of the last bar, so it reaches the
                // top of the histogram.
                to[i] = h.getCutOff (h.getNumBars()-1);
                to[i] = roundUp(to[i]);
            }
        }
        // Only the upper bounds in to are returned, one Attribute per range.
        Vector vector = new Vector();
        for (int i=0; i<to.length; i++) {
            vector.addElement (new Attribute(to[i]));
        }
        return vector;
    }
}
