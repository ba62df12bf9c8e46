/* Stand-in for the mapping engine: a TAB line style (width in pixels, pattern code, colour). */
package com.zalberio.tab.styles;

import java.awt.Color;
import java.util.Objects;

public class Pen extends Style {

    public static final Pen DEFAULT_PEN = new Pen(1, 2, Color.BLACK);

    private final float width;
    private final int pattern;
    private final Color color;

    public Pen(float width, int pattern, Color color) {
        this.width = width;
        this.pattern = pattern;
        this.color = color;
    }

    public Pen(int width, int pattern, Color color) {
        this((float) width, pattern, color);
    }

    public Pen(Pen pen) {
        this(pen.width, pen.pattern, pen.color);
    }

    public int getType() {
        return 1;
    }

    public float getWidth() {
        return width;
    }

    public int getPattern() {
        return pattern;
    }

    public Color getColor() {
        return color;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Pen)) {
            return false;
        }
        Pen p = (Pen) o;
        return width == p.width && pattern == p.pattern && Objects.equals(color, p.color);
    }

    public int hashCode() {
        return Objects.hash(width, pattern, color);
    }
}
