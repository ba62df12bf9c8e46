/* Stand-in for the mapping engine: a forward cursor over features. */
package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

public interface FeatureSet {

    /** The next feature, or null at the end. */
    Feature getNextFeature() throws Exception;

    TableInfo getTableInfo() throws Exception;

    Rendition getRendition() throws Exception;

    boolean isRewindable();

    void rewind() throws Exception;

    void dispose() throws Exception;
}
