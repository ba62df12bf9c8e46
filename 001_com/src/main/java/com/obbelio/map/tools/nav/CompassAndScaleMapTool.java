package com.obbelio.map.tools.nav;

import com.obbelio.map.tools.AbstractMapTool;

public class CompassAndScaleMapTool extends AbstractMapTool {
    /**
     * Renvoie la classe du contrôle OpenLayers.
     */
    @Override
    public String getOLControlName() {
        return "OpenLayers.Control.ObbelioZoomBar";
    }

    /**
     * Renvoie la chaine utilisée pour initialiser le contrôle.
     * 
     * @return String
     */
    @Override
    public String getOLControlInitObject() {
        // Only zoomWorldIcon is passed; no id, tooltip or display class is sent, unlike the other
        // tools.
        return "{zoomWorldIcon: true}";
    }
}
