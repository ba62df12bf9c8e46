/*
 * Supplies, for a simple legend tool, the client control name and a JavaScript object literal that
 * configures the control from the tool's map tool info.
 */
package com.obbelio.map.tools.legendsimple;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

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
        // Yields { displayClass: "...",id: "<tool name>",title: "..." } with no url; each value
        // goes through JSONUtils.quote, so embedded quotes are escaped and a null becomes "null".
        String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," + "id: "
                + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," + "title: "
                + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()));

        sReturn += " }";
        return sReturn;
    }
}
