/*
 * Describes the session-info map tool with a fixed resource bundle, icon, toolbar and navigator
 * flags, and the tag class that renders it.
 */
package com.obbelio.map.tools.session;

import com.obbelio.map.tools.AbstractMapToolInfo;

import java.util.ResourceBundle;

public class SessionInfoMapToolInfo extends AbstractMapToolInfo {

	private ResourceBundle rb;
	
	public SessionInfoMapToolInfo() {
		this.bundleName="com.obbelio.map.session.LocalStrings";
		this.name="sessionInfo";
		this.iconPath="js/openlayers/skin/base/images/tools/save_session.gif";
		this.canBeUsedInBaseNavigator=false;
		this.canBeUsedInAdvancedNavigator=true;
		this.toolbar = "tools";
	}
	
	/**
	 * Links this description to the tag that renders its control.
	 */
	public Class getMapToolClass() {
		return SessionInfoToolTag.class;
	}
	
}
