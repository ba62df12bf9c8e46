/*
 * Renders the export-KML tool on the client as the Obbelio.Control.KmlExport OpenLayers control,
 * configured by a JavaScript object literal built from the tool's info.
 */
package com.obbelio.map.tools.exportkml;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportKmlMapToolTag extends AbstractMapTool {
    private static final Log log = LogFactory.getLog(ExportKmlMapToolTag.class);

    @Override
    public String getOLControlName() {
        return "Obbelio.Control.KmlExport";
    }

    @Override
    public String getOLControlInitObject() {
        // Title, class and id are quoted strings and the bundle is inlined JSON. The url is left
        // unquoted, as baseHREF plus a string, so baseHREF is evaluated in the browser.
        // windowsParams asks for a 780 by 550 popup.
        return "{title: '" + super.getMapToolInfo().getTooltipText() + "', " +
                "displayClass: '" + super.getMapToolInfo().getDisplayClass() + "', " +
                "id: '" + super.getMapToolInfo().getName() + "', " +
                "'bundle': " + super.getMapToolInfo().getBundleJSON() + ", " +
                "windowsParams: 'menubar=no," +
                "resizable," +
                "scrollbars," +
                "width=780," +
                "height=550', " +
                "url: baseHREF+'/rest/Map?m=getKml', " +
                "addParam: true}";

    }


}
