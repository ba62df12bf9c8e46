/* Stand-in for the mapping engine: the bits of a TAB font style. The low byte holds the font bits; the label
   bits are the second byte shifted right by 7, as TABRendition splits them. */
package com.zalberio.tab;

public interface TABFontStyles {

    int BOLD = 1;
    int ITALIC = 2;
    int UNDERLINE = 4;
    int BORDER = 16;
    int SHADOW = 32;

    int HALO = 2;
    int ALL_CAPS = 4;
    int DOUBLE_SPACE = 8;
    int BOX = 16;
}
