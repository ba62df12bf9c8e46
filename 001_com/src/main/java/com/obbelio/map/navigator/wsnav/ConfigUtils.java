/*
 * Reads navigator settings from the wsnavconfig resource bundle, which is loaded once when the
 * class loads. Its zoom reference ranges are used to pick a default reference for a workspace's
 * current zoom.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.Workspace;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.util.ResourceBundle;

/*
 * 
 * Properties from wsnavconfig.properties
 * 
 * 
 */
public class ConfigUtils {

    public static final String PROPERTY_ZOOM_REF = "zoom_ref";
    public static final String PROPERTY_EMBED_SIZE = "wsnav_size";
    public static final int MIN_EMBEDED_WIDTH = 525;
    public static final int MIN_EMBEDED_HEIGHT = 330;

    private static final ResourceBundle configRb = ResourceBundle.getBundle("com.obbelio.map.navigator.wsnav.wsnavconfig");

    /**
     * Raw access to properties file.  usually one would use more specific methods below in place of this
     */
    public static String get(String key) {
        return configRb.getString(key);
    }

    public static String[] getZoomRefList() {
        // Entries are separated by "|", which is escaped because split takes a regular expression.
        return get("zoomRefList").split("\\|");
    }
    
    public static float getZoomRefMinZoom(String zoomRef) {
        return Float.parseFloat(get("zoomRef." + zoomRef + ".minZoom"));
    }
    
    public static float getZoomRefMaxZoom(String zoomRef) {
        return Float.parseFloat(get("zoomRef." + zoomRef + ".maxZoom"));
    }
    
    public static String getDefaultZoomRef(Workspace workspace) {
        float zoom = workspace.getGeoset().getZoom().getZoom();
        String unit = workspace.getGeoset().getZoom().getUnit();
        // The zoom is converted to kilometres because the bundle's ranges are compared in
        // kilometres.
        double zoomInKm = UnitFactory.createLinearUnit(unit).convert(zoom, LinearUnit.kilometer);
        String[] zoomRefList = ConfigUtils.getZoomRefList();
        String zoomRef = zoomRefList[0];
        // Scans from the last entry back and takes the first whose range fits. The fourth root
        // accepts a raw fraction between 0.0016 and 0.4096: with min 0, max 100 and 10 km the
        // fraction is 0.1, its root is about 0.56, and that is a match. A zoom below the minimum
        // gives NaN and is skipped. With no match, the first entry is kept.
        for (int i=zoomRefList.length-1; i >= 0; i--) {
            float minZoom = ConfigUtils.getZoomRefMinZoom(zoomRefList[i]);
            float maxZoom = ConfigUtils.getZoomRefMaxZoom(zoomRefList[i]);
            double position = Math.pow(((zoomInKm - minZoom)/(maxZoom - minZoom)), 0.25);
            if ((position > 0.2)&&(position < 0.8)) { 
                zoomRef = zoomRefList[i];
                break;
            }
        }
        return zoomRef;
    }
}
