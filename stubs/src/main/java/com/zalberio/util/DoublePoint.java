/* Stand-in for the mapping engine: a point with double coordinates. */
package com.zalberio.util;

import java.io.Serializable;

public class DoublePoint implements Cloneable, Serializable {

    public double x;
    public double y;

    public DoublePoint() {
    }

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DoublePoint(DoublePoint point) {
        this(point.x, point.y);
    }

    /** From an array holding x then y. */
    public DoublePoint(double[] xy) {
        this(xy[0], xy[1]);
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void set(DoublePoint point) {
        set(point.x, point.y);
    }

    public void set(double[] xy) {
        set(xy[0], xy[1]);
    }

    public Object clone() {
        return new DoublePoint(x, y);
    }

    public boolean equals(Object o) {
        if (!(o instanceof DoublePoint)) {
            return false;
        }
        DoublePoint p = (DoublePoint) o;
        return p.x == x && p.y == y;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
