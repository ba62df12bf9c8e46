/* Stand-in for the mapping engine: the label part of a TAB text or font symbol style: character, point size, font
   and label style bits (see TABFontStyles), colours and angle. */
package com.zalberio.tab.styles;

import com.zalberio.tab.TABFontStyles;

import java.awt.Color;
import java.util.Objects;

public class FontPen extends Style implements TABFontStyles {

    private final char ch;
    private final int pointSize;
    private final int fontStyle;
    private final int labelStyle;
    private final Color foregroundColor;
    private final Color backgroundColor;
    private final float angle;

    public FontPen(char ch, int pointSize, int fontStyle, int labelStyle, Color foregroundColor,
            Color backgroundColor) {
        this(ch, pointSize, fontStyle, labelStyle, foregroundColor, backgroundColor, 0.0f);
    }

    public FontPen(char ch, int pointSize, int fontStyle, int labelStyle, Color foregroundColor,
            Color backgroundColor, float angle) {
        this.ch = ch;
        this.pointSize = pointSize;
        this.fontStyle = fontStyle;
        this.labelStyle = labelStyle;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.angle = angle;
    }

    public FontPen(FontPen pen) {
        this(pen.ch, pen.pointSize, pen.fontStyle, pen.labelStyle, pen.foregroundColor, pen.backgroundColor,
                pen.angle);
    }

    public int getType() {
        return 5;
    }

    public char getChar() {
        return ch;
    }

    public int getPointSize() {
        return pointSize;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public float getAngle() {
        return angle;
    }

    public boolean isBold() {
        return (fontStyle & BOLD) != 0;
    }

    public boolean getItalics() {
        return (fontStyle & ITALIC) != 0;
    }

    public boolean getUnderline() {
        return (fontStyle & UNDERLINE) != 0;
    }

    public boolean getBorder() {
        return (fontStyle & BORDER) != 0;
    }

    public boolean hasDropShadow() {
        return (fontStyle & SHADOW) != 0;
    }

    public boolean getBox() {
        return (labelStyle & BOX) != 0;
    }

    public boolean hasHalo() {
        return (labelStyle & HALO) != 0;
    }

    public boolean isAllCaps() {
        return (labelStyle & ALL_CAPS) != 0;
    }

    public boolean isDoubleSpace() {
        return (labelStyle & DOUBLE_SPACE) != 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FontPen)) {
            return false;
        }
        FontPen p = (FontPen) o;
        return ch == p.ch && pointSize == p.pointSize && fontStyle == p.fontStyle && labelStyle == p.labelStyle
                && angle == p.angle && Objects.equals(foregroundColor, p.foregroundColor)
                && Objects.equals(backgroundColor, p.backgroundColor);
    }

    public int hashCode() {
        return Objects.hash(ch, pointSize, fontStyle, labelStyle, foregroundColor, backgroundColor, angle);
    }
}
