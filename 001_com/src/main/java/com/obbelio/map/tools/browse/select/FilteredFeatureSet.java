package com.obbelio.map.tools.browse.select;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * This FeatureSet skips the features its filter rejects. Every other call goes straight to the
 * wrapped set.
 */
public class FilteredFeatureSet implements FeatureSet {

    private FeatureSet featureSet;

    private FeatureFilter selectByFilter;

    public FilteredFeatureSet(FeatureSet featureSet, FeatureFilter selectByFilter) {
        this.featureSet = featureSet;
        this.selectByFilter = selectByFilter;
    }

    /**
     * Disposing this set also disposes the wrapped set.
     */
    public void dispose() throws Exception {
        featureSet.dispose();
    }

    public Feature getNextFeature() throws Exception {
        // strict filter, featureSet is qualified by the database
        // don't filter items anymore
        if (selectByFilter == null) {
            return  featureSet.getNextFeature();
            // partial filter must test the area of 2 geometry to find if
            // they are intersecting or if one is contained within the other one
            // we must filter resulting list of features...
        } else {
            Feature feature;
            // Reads ahead until a feature passes, and returns null once the wrapped set is used
            // up.
            while ((feature = featureSet.getNextFeature()) != null) {
                if (selectByFilter.filter(feature)) {
                    return feature;
                }
            }
            return null;
        }
    }

    public Rendition getRendition() throws Exception {
        return  featureSet.getRendition();
    }

    public TableInfo getTableInfo() throws Exception {
        return  featureSet.getTableInfo();
    }

    public boolean isRewindable() {
        return  featureSet.isRewindable();
    }

    public void rewind() throws Exception {
        featureSet.rewind();
    }
}
