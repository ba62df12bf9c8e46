package com.obbelio.map.tools.themes;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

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
        // baseHREF must be defined on the client page.
        return "{title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " +
                "displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", " +
                "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + ", " +
                "windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', " +
                "url: baseHREF+'app/tools.themes.server./InitWizard', " +
                "addParam: true" +
                "}";
    }
}
