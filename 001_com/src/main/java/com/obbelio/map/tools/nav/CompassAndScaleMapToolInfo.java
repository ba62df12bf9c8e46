package com.obbelio.map.tools.nav;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * Cet outil permet d'afficher la boussole et la barre d'echelle de la carte.
 */
public class CompassAndScaleMapToolInfo extends AbstractMapToolInfo {

    /**
     * Constructeur.
     */
    public CompassAndScaleMapToolInfo() {
        // le chemin vers le fichier de messages
        bundleName = "com.obbelio.map.tools.nav.client.nav";
        // le chemin vers l'icone relatif a WebContent/ (DefaultWorkspace.Dir)
        iconPath = "js/openlayers/skin/base/images/tools/navigation_bar.png";

        name = "compassandscale";

        // The tool is available in both navigators on the "navigation" toolbar. Its customizer
        // stores "zoom_ref" and the tool.<class>.use flag.
        canBeUsedInBaseNavigator = true;

        canBeUsedInAdvancedNavigator = true;

        toolbar = "navigation";
        groupable = false;
        customizerClass = CompassAndScaleMapToolCustomizer.class;
		stateFull = false;
    }

    /**
     * C'est la classe de l'outil Web associe a cette action cartographique.
     * 
     * @return Class
     */
    @Override
    public Class getMapToolClass() {
        return CompassAndScaleMapTool.class;
    }

}
