/*
 * Builds the client-side initialisation object for the polygon selection control from the tool's
 * display info and the workspace's pop setting. getOLControlInitObject emits a JavaScript object
 * literal whose selectType names a constant on the control returned by getOLControlName.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectByPolygonToolTag extends AbstractMapTool {
    private static final Log log = LogFactory.getLog(SelectByPolygonToolTag.class);

    public String getOLControlName() {
        return "Obbelio.Control.SelectPolygon";
    }

    public String getOLControlInitObject() {
        Workspace workspace = getWorkspace();
        // Reads the same key that the polygon configuration action writes.
        String pop = workspace.getProperty("tool." + "com.obbelio.map.tools.browse.SelectByPolygonMapToolInfo" + ".pop");
        // String.valueOf turns a null value into the text null before JSONUtils.quote escapes it.
        String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," + "id: "
                + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," + "title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ",";

        // Only a stored pop value (in any case) gives TYPE_DRAW_CHOOSE. Null, empty or any other
        // value gives TYPE_DRAW, for example selectType:Obbelio.Control.SelectPolygon.TYPE_DRAW.
        if ("pop".equalsIgnoreCase(pop)) {
            sReturn += "selectType:" + getOLControlName() + ".TYPE_DRAW_CHOOSE";
        } else {
            sReturn += "selectType:" + getOLControlName() + ".TYPE_DRAW";
        }

        sReturn += " }";

        return sReturn;
    }

}
