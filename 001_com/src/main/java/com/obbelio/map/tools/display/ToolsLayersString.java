/*
 * Holds the prefix and suffix that frame theme-layer property keys.
 */
package com.obbelio.map.tools.display;

public interface ToolsLayersString {
	public static final String PREFIXTHEME = "com.obbelio.map.tools.display.";
	public static final String ATTRIBUTE_THEMELAYER_SUFFIX = ".Attribute_ThemeLayer";
}
