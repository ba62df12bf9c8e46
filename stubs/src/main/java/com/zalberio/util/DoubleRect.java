/* Stand-in for the mapping engine: an axis-aligned rectangle with double coordinates. */
package com.zalberio.util;

import java.io.Serializable;

public class DoubleRect implements Cloneable, Serializable {

    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    /** An empty rectangle at the origin. */
    public DoubleRect() {
    }

    /** From two opposite corners, in any order. */
    public DoubleRect(double x1, double y1, double x2, double y2) {
        xmin = Math.min(x1, x2);
        xmax = Math.max(x1, x2);
        ymin = Math.min(y1, y2);
        ymax = Math.max(y1, y2);
    }

    /** From two opposite corners, in any order. */
    public DoubleRect(DoublePoint p1, DoublePoint p2) {
        this(p1.x, p1.y, p2.x, p2.y);
    }

    /** Centred on a point, with the given width and height. */
    public DoubleRect(DoublePoint center, double width, double height) {
        this(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2);
    }

    public DoubleRect(DoubleRect rect) {
        this(rect.xmin, rect.ymin, rect.xmax, rect.ymax);
    }

    /** Makes the rectangle hold nothing, ready to grow by merge. */
    public void initBounds() {
        xmin = Double.POSITIVE_INFINITY;
        ymin = Double.POSITIVE_INFINITY;
        xmax = Double.NEGATIVE_INFINITY;
        ymax = Double.NEGATIVE_INFINITY;
    }

    public double width() {
        return xmax - xmin;
    }

    public double height() {
        return ymax - ymin;
    }

    public DoublePoint center() {
        return new DoublePoint((xmin + xmax) / 2, (ymin + ymax) / 2);
    }

    /** True when the rectangle has no area. */
    public boolean isEmpty() {
        return !(xmax > xmin && ymax > ymin);
    }

    public void merge(double x, double y) {
        if (x < xmin) xmin = x;
        if (x > xmax) xmax = x;
        if (y < ymin) ymin = y;
        if (y > ymax) ymax = y;
    }

    public void merge(DoublePoint point) {
        merge(point.x, point.y);
    }

    public void merge(DoubleRect rect) {
        merge(rect.xmin, rect.ymin);
        merge(rect.xmax, rect.ymax);
    }

    public boolean contains(double x, double y) {
        return x >= xmin && x <= xmax && y >= ymin && y <= ymax;
    }

    public boolean contains(DoublePoint point) {
        return contains(point.x, point.y);
    }

    public boolean contains(DoubleRect rect) {
        return rect.xmin >= xmin && rect.xmax <= xmax && rect.ymin >= ymin && rect.ymax <= ymax;
    }

    /** True when the two rectangles share at least a point. */
    public boolean intersects(DoubleRect rect) {
        return rect.xmin <= xmax && rect.xmax >= xmin && rect.ymin <= ymax && rect.ymax >= ymin;
    }

    /** The common part of the two rectangles; empty (initBounds) when they do not meet. */
    public DoubleRect intersection(DoubleRect rect) {
        DoubleRect r = new DoubleRect();
        if (!intersects(rect)) {
            r.initBounds();
            return r;
        }
        r.xmin = Math.max(xmin, rect.xmin);
        r.ymin = Math.max(ymin, rect.ymin);
        r.xmax = Math.min(xmax, rect.xmax);
        r.ymax = Math.min(ymax, rect.ymax);
        return r;
    }

    /** Scales the width and height by the given factors around the centre. */
    public void expand(double widthFactor, double heightFactor) {
        DoublePoint c = center();
        double w = width() * widthFactor / 2;
        double h = height() * heightFactor / 2;
        xmin = c.x - w;
        xmax = c.x + w;
        ymin = c.y - h;
        ymax = c.y + h;
    }

    public Object clone() {
        return new DoubleRect(this);
    }

    public boolean equals(Object o) {
        if (!(o instanceof DoubleRect)) {
            return false;
        }
        DoubleRect r = (DoubleRect) o;
        return r.xmin == xmin && r.ymin == ymin && r.xmax == xmax && r.ymax == ymax;
    }

    public int hashCode() {
        return ((Double.hashCode(xmin) * 31 + Double.hashCode(ymin)) * 31 + Double.hashCode(xmax)) * 31
                + Double.hashCode(ymax);
    }

    public String toString() {
        return "[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
    }
}
