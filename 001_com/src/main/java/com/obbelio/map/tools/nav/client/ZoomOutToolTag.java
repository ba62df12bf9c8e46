/*
 * Declares a map tool tag with only a logger, taking all its behaviour from AbstractMapTool.
 */
package com.obbelio.map.tools.nav.client;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZoomOutToolTag extends AbstractMapTool {
	
	private static final Log log = LogFactory.getLog(ZoomOutToolTag.class);
	
}
