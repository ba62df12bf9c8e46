/* Stand-in for the mapping engine: a theme that draws every feature of its layer with its own renditions. */
package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

public class OverrideTheme extends Theme {

    private final Rendition commonRendition;
    private final Rendition regionRendition;
    private final Rendition lineRendition;
    private final Rendition pointRendition;

    /** One rendition for regions, lines and points. */
    public OverrideTheme(Rendition rendition, String name) {
        super(name);
        this.commonRendition = rendition;
        this.regionRendition = rendition;
        this.lineRendition = rendition;
        this.pointRendition = rendition;
    }

    public OverrideTheme(Rendition regionRendition, Rendition lineRendition, Rendition pointRendition, String name) {
        super(name);
        this.commonRendition = null;
        this.regionRendition = regionRendition;
        this.lineRendition = lineRendition;
        this.pointRendition = pointRendition;
    }

    /** The rendition of the feature's geometry type. */
    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        Geometry geometry = feature.getGeometry();
        if (geometry == null) {
            return commonRendition;
        }
        switch (geometry.getType()) {
            case Geometry.TYPE_POINT:
                return pointRendition;
            case Geometry.TYPE_REGION:
                return regionRendition;
            default:
                return lineRendition;
        }
    }

    /** The rendition given for every geometry type, or null when one was given per type. */
    public Rendition getCommonRendition() {
        return commonRendition;
    }

    public Rendition getRegionRendition() {
        return regionRendition;
    }

    public Rendition getLineRendition() {
        return lineRendition;
    }

    public Rendition getPointRendition() {
        return pointRendition;
    }
}
