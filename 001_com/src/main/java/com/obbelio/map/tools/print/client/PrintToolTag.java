/*
 * Map tool that tells the client which print button control to create and what settings to give
 * it. Its init object literal carries the tooltip as title, the display class, and the tool name
 * as id, each escaped with JSONUtils.quote.
 */
package com.obbelio.map.tools.print.client;

import com.obbelio.map.tools.AbstractMapTool;
import com.obbelio.map.util.GoogleUtils;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintToolTag extends AbstractMapTool {
    private static final Log log = LogFactory.getLog(PrintToolTag.class);

    public String getOLControlName() {
    	// When the static-maps check on the current workspace is true, this returns null instead
    	// of the print button's control name.
    	if(GoogleUtils.staticMapsNotAvailableForPrivateGoogleMap(getWorkspace()))
    		return null;
        return "Obbelio.Control.PrintMapButton";
    }

    public String getOLControlInitObject()
    {
        return  "{title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " +
                "displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", " +
                "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) +
                "}";
    }
}
