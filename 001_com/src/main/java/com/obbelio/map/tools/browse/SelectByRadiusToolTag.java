/*
 * Builds the client-side initialisation object for the radius selection control. It draws on the
 * tool's display info, the workspace's stored mode and pop settings, and the geoset's display
 * distance unit. getOLControlInitObject emits a JavaScript object literal whose selectType names a
 * constant on the control from getOLControlName.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectByRadiusToolTag extends AbstractMapTool {
    private static final Log log = LogFactory.getLog(SelectByRadiusToolTag.class);

    public String getOLControlName() {
        return "Obbelio.Control.SelectRadiusButton";

    }

    public String getOLControlInitObject() {

        Workspace workspace = getWorkspace();
        MapWrapper mapWrapper = getMapWrapper();
        String pop = workspace.getProperty("tool." + "com.obbelio.map.tools.browse.SelectByRadiusMapToolInfo" + ".pop");
        // Both keys match the ones the radius configuration action writes; mode is read from the
        // workspace's Properties object directly.
        String mode = workspace.getProperties().getProperty("tool." + "com.obbelio.map.tools.browse.SelectByRadiusMapToolInfo" + ".mode");

        String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," + "id: "
                + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," + "title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ",";

        // Mode chooses the select type. Unset gives TYPE_DRAW. draw (in any case) gives
        // TYPE_DRAW_CHOOSE when pop is pop and TYPE_DRAW otherwise. Any other value, such as
        // enter_radius, gives TYPE_CHOOSE.
        if (mode == null) {
            sReturn += "selectType:" + getOLControlName() + ".TYPE_DRAW";
        } else if ("draw".equalsIgnoreCase(mode)) {
            if ("pop".equalsIgnoreCase(pop)) {
                sReturn += "selectType:" + getOLControlName() + ".TYPE_DRAW_CHOOSE";
            } else {
                sReturn += "selectType:" + getOLControlName() + ".TYPE_DRAW";
            }
        } else {
            sReturn += "selectType:" + getOLControlName() + ".TYPE_CHOOSE";
        }

        // The unit is reached through the MapWrapper's workspace geoset, and its toString text is
        // added inside single quotes as projectUnit.
        sReturn += ",projectUnit:'" + mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit().toString() + "'";

        sReturn += " }";

        return sReturn;
    }

}
