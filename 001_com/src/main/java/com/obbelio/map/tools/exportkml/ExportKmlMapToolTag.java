package com.obbelio.map.tools.exportkml;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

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
        // Builds a JavaScript object literal. Tooltip, display class and name are quoted as JSON
        // strings, and the bundle JSON is inlined unquoted. baseHREF is resolved
        // in the browser.
        return "{title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " +
                "displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", " +
                "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + ", " +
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
