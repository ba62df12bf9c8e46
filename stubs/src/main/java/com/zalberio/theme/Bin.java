/* Stand-in for the mapping engine: one range of a ranged theme, from its minimum (included) to its maximum (excluded). */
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

    /** True when value lies from the lower bound (included) to the upper bound (excluded); a missing bound is open. */
    boolean contains(Attribute value) {
        return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) < 0);
    }

    public Rendition getRendition() {
        return rendition;
    }
}
