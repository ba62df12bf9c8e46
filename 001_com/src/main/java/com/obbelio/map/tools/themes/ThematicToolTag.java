/*
 * Describes how the browser builds the thematic tool's button: a generic OpenLayers SimpleButton
 * that opens the theme wizard in a popup window. The button's settings come from this tool's info:
 * its tooltip, display class and name.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThematicToolTag extends AbstractMapTool {

    /** Defines the logger to use in this class */
    private static final Log log = LogFactory.getLog(ThematicToolTag.class);

    /**
     * Returns the name of the Openlayers control associated with this tool
     */
    @Override
    public String getOLControlName() {
        return "Obbelio.Control.Generic.SimpleButton";
    }

    @Override
    public String getOLControlInitObject() {
        // Returns a JavaScript object literal, not JSON. baseHREF stays outside the quotes, so the
        // browser reads it as a script variable and joins it to the wizard path to form the
        // popup's url.
        return "{title: '" + super.getMapToolInfo().getTooltipText() + "', " +
                "displayClass: '" + super.getMapToolInfo().getDisplayClass() + "', " +
                "id: '" + super.getMapToolInfo().getName() + "', " +
                "windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', " +
                "url: baseHREF+'app/tools.themes.server./InitWizard', " +
                "addParam: true" +
                "}";
    }
}
