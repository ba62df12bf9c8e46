/*
 * Describes the refresh map tool. The constructor fills the inherited descriptor fields (bundle,
 * icon, customizer, name, toolbar and navigator flags). checkConfig reads the workspace's
 * refresh.hide property into a flag, and getMapToolClass uses that flag to pick the tag class.
 * checkConfig must therefore run before getMapToolClass for the hidden variant to be chosen.
 */
package com.obbelio.map.tools.refresh;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapToolInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefreshMapToolInfo extends AbstractMapToolInfo {
	
	private static final Log log = LogFactory.getLog(RefreshMapToolInfo.class);
	
	/**
	 * Starts false; only checkConfig changes it, and only ever to true.
	 */
	private boolean hidden = false;
	
	public RefreshMapToolInfo() {
		super();
		bundleName = "com.obbelio.map.tools.refresh.refresh";
        iconPath = "js/openlayers/skin/base/images/tools/refresh.gif";
        customizerClass = RefreshMapToolCustomizer.class;
        name = "refresh";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
	}

	@Override
	public Class getMapToolClass() {
		if(hidden)
			return RefreshHiddenToolTag.class;
		else return RefreshToolTag.class;
	}
	
	@Override
	public void checkConfig(String workspaceKey) {
		try {
			Workspace server = ServerWorkspaceFactory.get(workspaceKey);

	        String hide = server.getProperty("refresh.hide");
	        // The comparison is case-sensitive, unlike the equalsIgnoreCase in RefreshToolTag, so
	        // "TRUE" leaves the flag unchanged here.
	        if (hide != null && hide.equals("true")) 
	            	hidden = true;
		}
		catch (Exception e) {
			// A failure to load the workspace or read the property is only logged, and the flag
			// keeps its previous value.
			log.error(e);
		}
	}
}
