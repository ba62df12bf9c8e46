/* Stand-in for the mapping engine: a TAB fill style (pattern code, foreground and background colours,
   transparent background). */
package com.zalberio.tab.styles;

import java.awt.Color;
import java.util.Objects;

public class Brush extends Style {

    public static final Brush DEFAULT_BRUSH = new Brush(Color.WHITE, Color.BLACK, false, (short) 2);

    private final Color backgroundColor;
    private final Color foregroundColor;
    private final boolean transparentBackground;
    private final short pattern;

    public Brush(Color backgroundColor, Color foregroundColor, boolean transparentBackground, short pattern) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.transparentBackground = transparentBackground;
        this.pattern = pattern;
    }

    public Brush(Brush brush) {
        this(brush.backgroundColor, brush.foregroundColor, brush.transparentBackground, brush.pattern);
    }

    public int getType() {
        return 2;
    }

    public int getPattern() {
        return pattern;
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Brush)) {
            return false;
        }
        Brush b = (Brush) o;
        return pattern == b.pattern && transparentBackground == b.transparentBackground
                && Objects.equals(foregroundColor, b.foregroundColor)
                && Objects.equals(backgroundColor, b.backgroundColor);
    }

    public int hashCode() {
        return Objects.hash(backgroundColor, foregroundColor, transparentBackground, pattern);
    }
}
