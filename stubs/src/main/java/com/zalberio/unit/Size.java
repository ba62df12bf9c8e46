/* Stand-in for the mapping engine: the width and height of a symbol. */
package com.zalberio.unit;

import java.io.Serializable;

public class Size implements Serializable {

    private final Distance width;
    private final Distance height;

    public Size(Distance width, Distance height) {
        this.width = width;
        this.height = height;
    }

    /** A square of the given size in points. */
    public Size(int pointSize) {
        this(new Distance(pointSize, LinearUnit.point), new Distance(pointSize, LinearUnit.point));
    }

    public Distance getWidth() {
        return width;
    }

    public Distance getHeight() {
        return height;
    }

    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width.equals(width) && ((Size) o).height.equals(height);
    }

    public int hashCode() {
        return width.hashCode() * 31 + height.hashCode();
    }
}
