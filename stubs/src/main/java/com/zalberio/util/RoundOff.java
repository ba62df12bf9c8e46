/* Stand-in for the mapping engine: rounds numbers to multiples of a step. */
package com.zalberio.util;

import com.zalberio.dp.Attribute;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RoundOff {

    private final BigDecimal step;

    /** Rounds to multiples of the number held by step. */
    public RoundOff(Attribute step) {
        this.step = BigDecimal.valueOf(step.getDouble());
    }

    /** The smallest multiple of the step not below value. */
    public Attribute roundUp(Attribute value) {
        return round(value, RoundingMode.CEILING);
    }

    /** The largest multiple of the step not above value. */
    public Attribute roundDown(Attribute value) {
        return round(value, RoundingMode.FLOOR);
    }

    private Attribute round(Attribute value, RoundingMode mode) {
        BigDecimal multiples = BigDecimal.valueOf(value.getDouble()).divide(step, 0, mode);
        return new Attribute(multiples.multiply(step).doubleValue());
    }
}
