/* Stand-in for the mapping engine: a TAB custom symbol drawn from an image file (file name, colour, point size,
   custom style code). */
package com.zalberio.tab.styles;

import java.awt.Color;
import java.util.Objects;

public class BitmapSymbol extends Style {

    private final String fileName;
    private final Color color;
    private final int pointSize;
    private final int customStyle;

    public BitmapSymbol(String fileName, Color color, int pointSize, int customStyle) {
        this.fileName = fileName;
        this.color = color;
        this.pointSize = pointSize;
        this.customStyle = customStyle;
    }

    public BitmapSymbol(BitmapSymbol symbol) {
        this(symbol.fileName, symbol.color, symbol.pointSize, symbol.customStyle);
    }

    public int getType() {
        return 6;
    }

    public String getFileName() {
        return fileName;
    }

    public Color getColor() {
        return color;
    }

    public int getPointSize() {
        return pointSize;
    }

    public int getCustomStyle() {
        return customStyle;
    }

    public boolean equals(Object o) {
        if (!(o instanceof BitmapSymbol)) {
            return false;
        }
        BitmapSymbol b = (BitmapSymbol) o;
        return pointSize == b.pointSize && customStyle == b.customStyle && Objects.equals(fileName, b.fileName)
                && Objects.equals(color, b.color);
    }

    public int hashCode() {
        return Objects.hash(fileName, color, pointSize, customStyle);
    }
}
