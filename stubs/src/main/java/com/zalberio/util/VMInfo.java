/* Stand-in for the mapping engine: facts about the running virtual machine. */
package com.zalberio.util;

import java.awt.GraphicsEnvironment;

public class VMInfo {

    /** Loads the installed font families once, so the first drawing does not wait for them. */
    public static void preloadFonts() {
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }
}
