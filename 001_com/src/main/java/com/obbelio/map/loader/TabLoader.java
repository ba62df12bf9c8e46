package com.obbelio.map.loader;

import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

/**
 * <p>Interface to be implemented by all tab file loaders.</p>
 */
public interface TabLoader {

    /**
     * Returns the feature layer built from the named tab file for the given map.
     */
    public FeatureLayer load(MapJ map, String tabFileName) throws Exception;

}
