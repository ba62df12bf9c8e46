package com.obbelio.map.tools.legendsimple;

import com.obbelio.map.tools.AbstractMapTool;

public class LegendControlSimpleMapTool extends AbstractMapTool {
    /**
     * Renvoie la classe du contrôle OpenLayers.
     */
    @Override
    public String getOLControlName() {
        return "Obbelio.Control.SimpleLegendControl";
    }

    /**
     * Renvoie la chaine utilisee pour initialiser le contrôle.
     * 
     * @return String
     */
    @Override
    public String getOLControlInitObject() {
        // Unlike the other tools, the title is wrapped in double quotes, so a tooltip containing
        // an apostrophe still gives a valid object literal.
        String sReturn = "{ displayClass: '" + super.getMapToolInfo().getDisplayClass() + "'," + "id: '"
                + super.getMapToolInfo().getName() + "'," + "title: \""
                + super.getMapToolInfo().getTooltipText() + "\"";

        sReturn += " }";
        return sReturn;
    }
}
