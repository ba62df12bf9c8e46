package com.obbelio.map.tools.addlayer;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddLayerToolTag extends AbstractMapTool {
    private static final Log log = LogFactory.getLog(AddLayerToolTag.class);


    /**
     * Defines the OpenLayer Control to use.
     *
     * @return The name of the OpenLayer Control to use.
     */
    public String getOLControlName() {
        // Client-side control class the tool button is created from.
        return "Obbelio.Control.Generic.SimpleButton";
    }

    /**
     * Builds the initialisation object of the OpenLayer Control.
     *
     * @return The initialisation object of the OpenLayer Control.
     */
    public String getOLControlInitObject() {
        // Builds a JavaScript object literal as text. Tool info values are quoted as JSON strings.
        StringBuilder sb = new StringBuilder();
        sb.append("{title: ").
                append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).
                append(", ");
        sb.append("displayClass: ").
                append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).
                append(", ");
        sb.append("id: ").
                append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).
                append(", ");
        // Window features for the popup opened by the button, which is 640 by 480 with scrollbars.
        sb.append("windowsParams: '").
                append("menubar=no,").
                append("resizable,").
                append("scrollbars,").
                append("width=640,").
                append("height=480', ");
        // baseHREF is outside the quotes, so it is a client-side variable joined to the page path
        // in the browser.
        sb.append("url: baseHREF+'").
                append("ui/base/pub/addlayer/AddLayer.jsp', ");
        sb.append("addParam: true}");
        return sb.toString();
    }
}
