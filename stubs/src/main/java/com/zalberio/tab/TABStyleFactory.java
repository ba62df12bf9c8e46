/* Stand-in for the mapping engine: builds TAB renditions from style codes. */
package com.zalberio.tab;

import com.zalberio.graphics.Rendition;

import java.awt.Color;

public class TABStyleFactory {

    /** The renditions are the project's own com.zalberio.tab.TABRendition, made by reflection. */
    private static Rendition create(Class<?>[] types, Object... args) {
        try {
            return (Rendition) Class.forName("com.zalberio.tab.TABRendition").getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("TABRendition cannot be made", e);
        }
    }

    /** A font symbol: character code in the font, point size, colours and font style bits. */
    public static Rendition createPointStyle(String fontName, char ch, int pointSize, Color foreground,
            Color background, int fontStyle) {
        return create(new Class<?>[] {char.class, Color.class, Color.class, int.class, String.class, int.class},
                ch, foreground, background, pointSize, fontName, fontStyle);
    }

    /** A symbol of the default symbol set. */
    public static Rendition createPointStyle(char ch, Color color, int pointSize) {
        return create(new Class<?>[] {char.class, Color.class, int.class}, ch, color, pointSize);
    }
}
