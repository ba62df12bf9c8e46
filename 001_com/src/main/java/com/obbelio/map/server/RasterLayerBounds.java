/*
 * Computes a raster layer's bounds from its georeferencing. It finds the layer in the inherited
 * workspace's geoset by name, fetches its table as a RasterTable, and builds the rectangle from
 * the minimum and maximum map X and Y.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.RasterGeocodingCoordinates;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.TableLayer;
import com.zalberio.util.DoubleRect;

public class RasterLayerBounds extends LayerBoundsImpl {
    public DoubleRect getBounds() throws Exception {
        DoubleRect bounds = new DoubleRect();
        bounds.initBounds();
        TableLayer tLayer = (TableLayer) workspace.getGeoset().findLayerByID(layer.getName());
        RasterTable table = (RasterTable) workspace.getTable(tLayer.getName());
        RasterGeocodingCoordinates rgc = table.getRasterGeocodingCoordinates();
        bounds = new DoubleRect(rgc.getMinimumMapX(), rgc.getMinimumMapY(), rgc.getMaximumMapX(), rgc.getMaximumMapY());
        return bounds;
    }
}
