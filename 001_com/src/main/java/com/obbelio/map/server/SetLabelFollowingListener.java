/*
 * Acts as a loader listener that, once a workspace finishes loading, turns on path-following
 * labels for selected table layers, updating both the workspace's layer model and the matching
 * rendering layer in MapJ.
 */
package com.obbelio.map.server;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * once loading is finished, every table layer whose <b>layer.label.following.[layername]</b>
 * property is true gets its labels set to follow the path.
 */
public class SetLabelFollowingListener implements LoaderListener {
    private static final Log log = LogFactory.getLog(SetLabelFollowingListener.class);

    public void beginLoading(MapWrapper mapWrapper) {

    }

    /**
     * Any exception from the pass is logged rather than thrown, so loading completes, but layers
     * after the failing one are left unchanged.
     */
    public void finishLoading(MapWrapper mapWrapper) {
        log.debug("Start finishLoading...");
        try {
            setLabelFollowing(mapWrapper);
        } catch (Exception e) {
            log.error("",e);
        }
        log.debug("End finishLoading...");
    }

    public void tableLoaded(MapWrapper mapWrapper, TableLayer table) {

    }

    public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme) {

    }

    private void setLabelFollowing(MapWrapper mapWrapper) throws Exception {
        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        MapJ mapJ = mapWrapper.getMapJ();
        int count = geoset.size();
        for (int i = 0; i < count; i++) {
            LayerInterface iLayer = geoset.layerAt(i);
            if (iLayer instanceof TableLayer) {
                // The layer ID as a string is the key for the matching layer in the MapJ layer
                // collection.
                String id = iLayer.getLayerID()+"";
                // For a layer named "Roads" the property read is "layer.label.following.Roads"; a
                // missing property leaves the layer alone.
                String layerFolloing = mapWrapper.getWorkspace().getProperty("layer.label.following." + iLayer.getName());
                log.debug("layer.label.following." + iLayer.getName() + " = " + layerFolloing);
                // Boolean.valueOf accepts only "true", ignoring case, so values such as "yes" or
                // "1" leave the layer untouched.
                if (layerFolloing != null && Boolean.valueOf(layerFolloing).booleanValue() == true) {
                    TableLayer layer = (TableLayer) iLayer;
                    FeatureLayer mLayer = (FeatureLayer) mapJ.getLayers().get(id);

                    // Both sides get the same setting, non-parallel and following the path, so the
                    // stored label settings and the rendered map agree.
                    layer.getLabel().setParallel(false);
                    layer.getLabel().setLabelFollowingPath(true);
                    mLayer.getLabelProperties().setLineLabelHorizontal(false);
                    mLayer.getLabelProperties().setLabelFollowingPath(true);
                }
            }
        }
    }
}
