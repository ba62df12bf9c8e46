/* Stand-in for the mapping engine: a length, a value in a linear unit. */
package com.zalberio.unit;

import java.io.Serializable;

public class Distance implements Serializable {

    private final double value;
    private final LinearUnit unit;

    public Distance(double value, LinearUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public Distance(Distance other) {
        this(other.value, other.unit);
    }

    public double getScalarValue() {
        return value;
    }

    /** The value converted into the given unit. */
    public double getScalarValue(LinearUnit in) {
        return in.convert(value, unit);
    }

    public LinearUnit getLinearUnit() {
        return unit;
    }

    public LinearUnit getUnit() {
        return unit;
    }

    public boolean equals(Object o) {
        return o instanceof Distance && ((Distance) o).value == value && ((Distance) o).unit.equals(unit);
    }

    public int hashCode() {
        return Double.hashCode(value) * 31 + unit.hashCode();
    }

    public String toString() {
        return value + " " + unit.getAbbreviation();
    }
}
