/* Stand-in for the mapping engine: a feature set that keeps the features it has read, so it can be rewound and
   read again. */
package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.ArrayList;
import java.util.List;

public class RewindableFeatureSet implements FeatureSet {

    private final FeatureSet source;
    private final List<Feature> read = new ArrayList<Feature>();
    private int position;
    private boolean sourceDone;

    public RewindableFeatureSet(FeatureSet source) {
        this.source = source;
    }

    public Feature getNextFeature() throws Exception {
        if (position < read.size()) {
            return read.get(position++);
        }
        if (sourceDone) {
            return null;
        }
        Feature f = source.getNextFeature();
        if (f == null) {
            sourceDone = true;
            return null;
        }
        read.add(f);
        position++;
        return f;
    }

    public TableInfo getTableInfo() throws Exception {
        return source.getTableInfo();
    }

    public Rendition getRendition() throws Exception {
        return source.getRendition();
    }

    public boolean isRewindable() {
        return true;
    }

    public void rewind() {
        position = 0;
    }

    public void dispose() throws Exception {
        source.dispose();
    }
}
