/*
 * Builds the browser-side setup for a rectangle-selection map control. getOLControlName gives the
 * script control class. getOLControlInitObject emits a script object literal holding the tool's
 * display class, id and title, plus a selectType that depends on a workspace property.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectByRectangleToolTag extends AbstractMapTool {

    private final static Log log = LogFactory.getLog(SelectByRectangleToolTag.class);

    public SelectByRectangleToolTag() {
        super();
    }

    @Override
    public String getOLControlName() {
        return "Obbelio.Control.SelectSquareButton";
    }

    @Override
    public String getOLControlInitObject() {
        Workspace workspace = getWorkspace();

        String pop = workspace.getProperty("tool.com.obbelio.map.tools.browse.SelectByRectangleMapToolInfo.pop");

        // The display class, name and tooltip are quoted as JSON strings.
        String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," +
                         "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," +
                         "title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + "," ;

        // The property is compared ignoring case, so "pop" or "POP" gives TYPE_DRAW_CHOOSE. Any
        // other value, and an absent one (null), gives TYPE_DRAW.
        if ("pop".equalsIgnoreCase(pop)) {
            sReturn += "selectType:" + getOLControlName() + ".TYPE_DRAW_CHOOSE";        
        } else {
            sReturn += "selectType:" + getOLControlName() + ".TYPE_DRAW";
        }

        sReturn += " }";
        return sReturn;
    }

}
