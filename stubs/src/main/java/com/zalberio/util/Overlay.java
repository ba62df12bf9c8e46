/* Stand-in for the mapping engine: a symbol image to draw over the map after everything else,
 * at a device position, with its renditions. */
package com.zalberio.util;

import com.zalberio.graphics.Rendition;

public class Overlay {

    private final DoublePoint point;
    private final Rendition rendition;

    public Overlay(DoublePoint point, Rendition rendition) {
        this.point = point;
        this.rendition = rendition;
    }
}
