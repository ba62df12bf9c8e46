/*
 * Declares a map tool that adds nothing to AbstractMapTool.
 */
package com.obbelio.map.tools.overviewadvanced;

import com.obbelio.map.tools.AbstractMapTool;

public class OverviewAdvancedToolTag  extends AbstractMapTool {}
