/* Stand-in for the mapping engine: the font family part of a TAB text or symbol style. */
package com.zalberio.tab.styles;

import java.util.Objects;

public class Font extends Style {

    public static final Font DEFAULT_FONT = new Font("Arial");

    private final String name;

    public Font(String name) {
        this.name = name;
    }

    public Font(Font font) {
        this(font.name);
    }

    public int getType() {
        return 3;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof Font && Objects.equals(name, ((Font) o).name);
    }

    public int hashCode() {
        return Objects.hashCode(name);
    }
}
