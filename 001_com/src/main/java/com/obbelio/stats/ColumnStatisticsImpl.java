/*
 * Computes the count, mean, sample standard deviation, minimum, maximum and a sorted histogram of
 * one column of a feature set. It does this in two passes over the features, which works because
 * the set is wrapped in a rewindable view. Each constructor sets the column index and the
 * zero-skipping flag and then calls init, which does all the work, so the getters only return
 * stored results. Without a field name the index stays 0, so the first column is read.
 */
package com.obbelio.stats;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RewindableFeatureSet;

public class ColumnStatisticsImpl implements ColumnStatistics {
    /**
     * Filled by the second pass in init; getMin and getMax read their values from it, not from the
     * min and max fields.
     */
    HistogramImpl histogram = null;
    int count = 0;
    double mean = 0.0;
    double standardDeviation = 0.0;
    Attribute min = null;
    Attribute max = null;
    double sum = 0;
    /**
     * When true, values whose double form is exactly 0.0 are left out of every statistic,
     * including count and the histogram.
     */
    boolean ignoreZeroes = false;
    int index = 0;

    public ColumnStatisticsImpl(FeatureSet fs) throws Exception {
        this(fs, false);
    }
    public ColumnStatisticsImpl(FeatureSet fs, String fieldName) throws Exception {
        TableInfo ti = fs.getTableInfo();
        index = ti.getColumnIndex (fieldName);
        init (fs);
    }
    public ColumnStatisticsImpl(FeatureSet fs, boolean ignoreZeroes) throws Exception {
        this.ignoreZeroes = ignoreZeroes;
        init (fs);
    }
    public ColumnStatisticsImpl(FeatureSet fs, boolean ignoreZeroes, String fieldName) throws Exception {
        this.ignoreZeroes = ignoreZeroes;
        TableInfo ti = fs.getTableInfo();
        index = ti.getColumnIndex (fieldName);
        init (fs);
    }
    void init(FeatureSet fs) throws Exception {
        RewindableFeatureSet rfs = new RewindableFeatureSet(fs);
        try {
            Feature feature = null;
            Attribute attribute = null;
            double sum = 0.0;
            // The first pass must finish before the histogram is built, because the histogram
            // needs min and max as its bounds and the deviation sum needs the mean.
            while ((feature = rfs.getNextFeature()) != null) {
                attribute = feature.getAttribute (index);
                if (!ignoreZeroes || attribute.getDouble() != 0.0) {
                    // The first value kept seeds both bounds with the same new Attribute, so the
                    // comparisons below start from it.
                    if (min==null) { min = max = new Attribute(attribute); }
                    if (attribute.compare(min)<0) { min = new Attribute(attribute); }
                    if (attribute.compare(max)>0) { max = new Attribute(attribute); }
                    sum += attribute.getScalar();
                    count++;
                }
            }
            mean = sum / count;
            rfs.rewind();

            double dsum = 0;
            histogram = new HistogramImpl(min, max);
            while ((feature = rfs.getNextFeature()) != null) {
                attribute = feature.getAttribute (index);
                if (!ignoreZeroes || attribute.getDouble() != 0.0) {
                    histogram.addValue(attribute);
                    dsum += StrictMath.pow(attribute.getScalar()-mean, 2.0);
                }
            }
            // Sample standard deviation, dividing by count minus one: for kept values 2, 4 and 6
            // the mean is 4, dsum is 8 and the result is sqrt(8 / 2) = 2.
            standardDeviation = Math.sqrt (dsum / (count -1));
            histogram.sort ();
        } finally {
            // Runs even when a pass throws, so the rewindable wrapper is released on every path.
            rfs.dispose();
        }
    }

    public Histogram getHistogram() { return histogram; }
    public int getCount() { return count; }
    public Attribute getMin() { return histogram.getMin(); }
    public Attribute getMax() { return histogram.getMax(); }
    public double getMean() { return mean; }
    public double getStandardDeviation() { return standardDeviation; }

    private void updateMean() { mean = sum / count; }
}
