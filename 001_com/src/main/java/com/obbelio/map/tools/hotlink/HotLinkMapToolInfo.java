package com.obbelio.map.tools.hotlink;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * Classe bean contenant les informations d'intiialisation pour l'outil d'hyperliens.
 */
public class HotLinkMapToolInfo extends AbstractMapToolInfo {
	
	/**
	 * Constructeur
	 */
	public HotLinkMapToolInfo(){
		// Fichier de ressources
		bundleName = "com.obbelio.map.tools.hotlink.hotlink";
		// Chemin de l'icone à utiliser dans la barre d'outil
		iconPath = "js/openlayers/skin/base/images/tools/eclair_info.gif";
		// Classe de bean des paramètres de l'outil
		customizerClass = HotLinkMapToolCustomizer.class;
		// Nom qui servira pour identifier l'outil
		name = "hotlink";
		
		// Comme cette fonctionalité n'est pas disponible dans le navigator normal. je le rends non disponible
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		canEditAttributes = false;
		
		// Cet outil est affiché dans la barre 'tools'
		toolbar = "tools";
	}
	/* (non-Javadoc)
	 * @see com.obbelio.map.tools.MapToolInfo#getMapToolClass()
	 */
	@Override
	public Class getMapToolClass() {
		return HotLinkToolTag.class;
	}
}
