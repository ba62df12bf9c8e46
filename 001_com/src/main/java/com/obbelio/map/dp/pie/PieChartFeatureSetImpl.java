/*
 * Wraps a source feature set so that every feature it hands out is a PieChartFeatureImpl, while
 * table info and dispose go straight to the source. Every feature of the set shares the same
 * helper, and getRendition on the set returns null.
 */
package com.obbelio.map.dp.pie;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

public class PieChartFeatureSetImpl implements FeatureSet {

    private FeatureSet featureSet = null;
    private PieChartTableDescHelper tableDescHelper;
    /**
     * One maximum per chart column in column-list order, or null when built with the two-argument
     * constructor.
     */
    private double[] maximums;

    public PieChartFeatureSetImpl(FeatureSet fs, PieChartTableDescHelper tableDescHelper){
    	this(fs, tableDescHelper, null);
    }
    
    public PieChartFeatureSetImpl(FeatureSet fs, PieChartTableDescHelper tableDescHelper, double[] maximums){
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

        // Each feature gets the source's table info, fetched anew per call; null from the source
        // ends the iteration and is passed on.
        feature = new PieChartFeatureImpl(feature, featureSet.getTableInfo(), tableDescHelper);
        return feature;
    }

    public Rendition getRendition() throws Exception {
        return null;
    }

    public TableInfo getTableInfo() throws Exception {
        return featureSet.getTableInfo();
    }

    /**
     * The set can be read once only: it reports itself not rewindable, and rewind throws.
     */
    public boolean isRewindable() {
        return false;
    }

    public void rewind() throws Exception {
        throw new RuntimeException("Not implemented!");
    }
}
