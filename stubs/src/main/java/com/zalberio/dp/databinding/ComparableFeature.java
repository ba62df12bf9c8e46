/* Stand-in for the mapping engine: a feature that sorts by the values of some of its columns, in ascending order,
   or descending when ascending is false. */
package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

public class ComparableFeature implements Feature, Comparable<ComparableFeature> {

    private final Feature feature;
    private final int[] sortIndexes;
    private final boolean ascending;

    public ComparableFeature(Feature feature, int[] sortIndexes, boolean ascending) {
        this.feature = feature;
        this.sortIndexes = sortIndexes;
        this.ascending = ascending;
    }

    public int compareTo(ComparableFeature other) {
        try {
            for (int i = 0; i < sortIndexes.length; i++) {
                int c = getAttribute(sortIndexes[i]).compare(other.getAttribute(other.sortIndexes[i]));
                if (c != 0) {
                    return ascending ? c : -c;
                }
            }
            return 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Attribute getAttribute(int index) throws Exception {
        return feature.getAttribute(index);
    }

    public int getAttributeCount() {
        return feature.getAttributeCount();
    }

    public Geometry getGeometry() throws Exception {
        return feature.getGeometry();
    }

    public PrimaryKey getPrimaryKey() throws Exception {
        return feature.getPrimaryKey();
    }

    public Rendition getRendition() throws Exception {
        return feature.getRendition();
    }

    public Rendition getLabelRendition() throws Exception {
        return feature.getLabelRendition();
    }

    public MIRaster getRaster() throws Exception {
        return feature.getRaster();
    }
}
