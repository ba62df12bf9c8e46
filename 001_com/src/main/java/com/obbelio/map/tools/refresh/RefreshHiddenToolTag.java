/*
 * Refresh map tool tag that adds nothing to AbstractMapTool; RefreshMapToolInfo chooses it when
 * refresh.hide is "true".
 */
package com.obbelio.map.tools.refresh;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefreshHiddenToolTag  extends AbstractMapTool { 
    private static final Log logger = LogFactory.getLog(RefreshHiddenToolTag.class);

}
