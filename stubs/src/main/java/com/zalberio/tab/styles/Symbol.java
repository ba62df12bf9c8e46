/* Stand-in for the mapping engine: a TAB point style (symbol character, point size, colour, angle). */
package com.zalberio.tab.styles;

import java.awt.Color;
import java.util.Objects;

public class Symbol extends Style {

    public static final Symbol DEFAULT_SYMBOL = new Symbol((char) 35, 12, Color.BLACK);

    private final char ch;
    private final int pointSize;
    private final Color color;
    private final float angle;

    public Symbol(char ch, int pointSize, Color color) {
        this(ch, pointSize, color, 0.0f);
    }

    private Symbol(char ch, int pointSize, Color color, float angle) {
        this.ch = ch;
        this.pointSize = pointSize;
        this.color = color;
        this.angle = angle;
    }

    public Symbol(Symbol symbol) {
        this(symbol.ch, symbol.pointSize, symbol.color, symbol.angle);
    }

    public int getType() {
        return 4;
    }

    public char getChar() {
        return ch;
    }

    public int getPointSize() {
        return pointSize;
    }

    public Color getColor() {
        return color;
    }

    public float getAngle() {
        return angle;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Symbol)) {
            return false;
        }
        Symbol s = (Symbol) o;
        return ch == s.ch && pointSize == s.pointSize && angle == s.angle && Objects.equals(color, s.color);
    }

    public int hashCode() {
        return Objects.hash(ch, pointSize, color, angle);
    }
}
