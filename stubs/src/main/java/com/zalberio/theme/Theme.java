/* Stand-in for the mapping engine: the base of a layer's themes (name, visibility, zoom range). */
package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Distance;

public abstract class Theme {

    private String name;
    private boolean enabled = true;
    private boolean zoom;
    private Distance zoomMin;
    private Distance zoomMax;

    protected Theme(String name) {
        this.name = name;
    }

    /** The rendition this theme gives the feature, or null when it gives none. */
    public abstract Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True when the theme is drawn only between its zoom minimum and maximum. */
    public boolean isZoom() {
        return zoom;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public Distance getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(Distance zoomMin) {
        this.zoomMin = zoomMin;
    }

    public Distance getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(Distance zoomMax) {
        this.zoomMax = zoomMax;
    }
}
