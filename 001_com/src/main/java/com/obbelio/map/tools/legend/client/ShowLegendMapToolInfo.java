package com.obbelio.map.tools.legend.client;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * A legend button on the "tools" toolbar, for the advanced navigator only. Unlike the simple
 * legend tool, it is groupable.
 */
public class ShowLegendMapToolInfo extends AbstractMapToolInfo {
	public ShowLegendMapToolInfo() {
		// le chemin vers le fichier de messages
		bundleName = "com.obbelio.map.tools.legend.client.legend";
		// le chemin vers l'icône relatif à WebContent/ (DefaultWorkspace.Dir)
		iconPath = "js/openlayers/skin/base/images/tools/legende.gif";
		name = "legend";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator  = true;
		toolbar = "tools";
        groupable = true;
	}

	/**
	 * C'est la classe de l'outil Web associé à cette action cartographique.
	 * 
	 * @return Class
	 */
	@Override
    public Class getMapToolClass() {
		return ShowLegendToolTag.class;
	}

}
