/* Stand-in for the mapping engine: the layers that a map's Layers creates and holds. */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

public class Layer extends FeatureLayer {

    Layer(MapJ mapJ, DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, String name) {
        super(mapJ, dataProviderRef, tableDescHelper, name);
    }

    /** A layer on the same data, with the same settings, themes and labels as the given one. */
    public Layer(FeatureLayer layer) {
        super(layer);
    }
}
