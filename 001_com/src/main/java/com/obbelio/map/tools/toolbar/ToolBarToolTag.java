/*
 * Holds a map tool class that adds nothing to AbstractMapTool except its own class logger.
 */
package com.obbelio.map.tools.toolbar;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToolBarToolTag extends AbstractMapTool {
	private static final Log log = LogFactory.getLog(ToolBarToolTag.class);
}
