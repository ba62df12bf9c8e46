/*
 * Fills in the tool metadata for "zoomIn": its message bundle, icon, navigator availability,
 * toolbar and grouping. getMapToolClass links this metadata to ZoomInToolTag.
 */
package com.obbelio.map.tools.nav.client;

import com.obbelio.map.tools.AbstractMapToolInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZoomInMapToolInfo extends AbstractMapToolInfo
{
	private static final Log log = LogFactory.getLog(ZoomInMapToolInfo.class);

	public ZoomInMapToolInfo() 
	{
		super();
		this.bundleName = "com.obbelio.map.tools.nav.client.nav";
		this.name = "zoomIn";
        this.iconPath = "js/openlayers/skin/base/images/tools/Navig_ZoomDrag.gif";
        // Offered only in the advanced navigator, not in the base one.
        this.canBeUsedInBaseNavigator = false;
        this.canBeUsedInAdvancedNavigator = true;
		this.toolbar = "navigation";
		this.groupable = false;
    }



    @Override
    public Class getMapToolClass() {
        return ZoomInToolTag.class;
    }
}
