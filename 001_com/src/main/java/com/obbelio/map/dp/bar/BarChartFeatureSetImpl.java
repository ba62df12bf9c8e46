/*
 * Wraps a source feature set so that each feature it returns is a BarChartFeatureImpl sharing this
 * set's descriptor and maxima. Iteration ends when the source returns null. The set is not
 * rewindable and rewind always throws.
 */
package com.obbelio.map.dp.bar;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

public class BarChartFeatureSetImpl implements FeatureSet {

    private FeatureSet featureSet = null;
    private BarChartTableDescHelper tableDescHelper;
    private double[] maximums;

    public BarChartFeatureSetImpl(FeatureSet fs, BarChartTableDescHelper tableDescHelper) {
        this(fs, tableDescHelper, null);
    }

    public BarChartFeatureSetImpl(FeatureSet fs, BarChartTableDescHelper tableDescHelper, double[] maximums) {
        this.featureSet = fs;
        this.tableDescHelper = tableDescHelper;
        this.maximums = maximums;
    }

    public void dispose() throws Exception {
        featureSet.dispose();
    }

    public Feature getNextFeature() throws Exception {
        Feature feature = featureSet.getNextFeature();

        if (feature == null)
            return null;

        // Table info is fetched from the source for every feature so values are looked up by that
        // table's column indexes.
        feature = new BarChartFeatureImpl(feature, featureSet.getTableInfo(), this.tableDescHelper, this.maximums);
        return feature;

    }

    /**
     * No set-wide rendition is given; each wrapped feature supplies its own chart symbol.
     */
    public Rendition getRendition() throws Exception {
        return null;
    }

    public TableInfo getTableInfo() throws Exception {
        return featureSet.getTableInfo();
    }

    public boolean isRewindable() {
        return false;
    }

    public void rewind() throws Exception {
        throw new RuntimeException("Not implemented!");
    }
}
