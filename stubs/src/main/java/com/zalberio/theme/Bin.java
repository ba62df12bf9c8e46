/* Stand-in for the mapping engine: one range of a ranged theme, above its minimum (excluded) up to its maximum (included). */
package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;

public class Bin {

    private final Attribute min;
    private final Attribute max;
    private final Rendition rendition;

    public Bin(Attribute min, Attribute max, Rendition rendition) {
        this.min = min;
        this.max = max;
        this.rendition = rendition;
    }

    public Attribute getUpperBound() {
        return max;
    }

    /** True when value lies above the lower bound (excluded) up to the upper bound (included); a missing bound is open. */
    boolean contains(Attribute value) {
        return (min == null || value.compareTo(min) > 0) && (max == null || value.compareTo(max) <= 0);
    }

    public Rendition getRendition() {
        return rendition;
    }
}
