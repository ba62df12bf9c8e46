/* Stand-in for the mapping engine: the ordered layers of a map, index 0 on top. */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;

import java.util.ArrayList;
import java.util.List;

public class Layers {

    private final MapJ mapJ;
    private final List layers = new ArrayList();

    Layers(MapJ mapJ) {
        this.mapJ = mapJ;
    }

    /** Adds a layer below all others. */
    public FeatureLayer addLayer(DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, String name) {
        return insertLayer(dataProviderRef, tableDescHelper, layers.size(), name);
    }

    /** Adds a layer at index; the layers from index on move one down. */
    public FeatureLayer insertLayer(DataProviderRef dataProviderRef, TableDescHelper tableDescHelper, int index,
            String name) {
        Layer layer = tableDescHelper instanceof AnalysisTableDescHelper
                ? new AnalysisLayer(mapJ, dataProviderRef, (AnalysisTableDescHelper) tableDescHelper, name)
                : new Layer(mapJ, dataProviderRef, tableDescHelper, name);
        layers.add(index, layer);
        return layer;
    }

    void add(Layer layer) {
        layers.add(layer);
    }

    public int size() {
        return layers.size();
    }

    public FeatureLayer get(int index) {
        return (FeatureLayer) layers.get(index);
    }

    /** The layer of this name, or null. */
    public FeatureLayer get(String name) {
        int index = indexOf(name);
        return index < 0 ? null : get(index);
    }

    /** The layer of this name, or null. */
    public Layer getLayer(String name) {
        return (Layer) get(name);
    }

    /** The index of the layer of this name, or -1. */
    public int indexOf(String name) {
        for (int i = 0; i < layers.size(); i++) {
            if (get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the layer at index from to index to. */
    public void move(int from, int to) {
        layers.add(to, layers.remove(from));
    }

    /** Removes the layer at index and returns it. */
    public FeatureLayer remove(int index) {
        return (FeatureLayer) layers.remove(index);
    }

    /** Removes the layer of this name and returns it, or null when there is none. */
    public FeatureLayer remove(String name) {
        int index = indexOf(name);
        return index < 0 ? null : remove(index);
    }

    public void removeAll() {
        layers.clear();
    }

    /** True when a layer reads a WMS raster. */
    public boolean wmsLayersPresent() {
        for (int i = 0; i < layers.size(); i++) {
            if (get(i).getTableDescHelper() instanceof WMSRasterTableDescHelper) {
                return true;
            }
        }
        return false;
    }
}
