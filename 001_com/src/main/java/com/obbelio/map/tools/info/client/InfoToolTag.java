/*
 * Builds the JSON that configures the client-side Obbelio.Control.Info control.
 * getOLControlInitObject serialises an InfoBean for the current workspace as the config and adds
 * the title, display class and bundle from the tool info. When the bean's tooltip setting is
 * "true", it also attaches the per-layer tooltip search settings that createTooltipConfig builds
 * from the workspace layers.
 */
package com.obbelio.map.tools.info.client;

import com.obbelio.map.navigator.wsnav.Layer;
import com.obbelio.map.navigator.wsnav.LayerBeansFactory;
import com.obbelio.map.tools.AbstractMapTool;
import com.obbelio.map.tools.info.InfoBean;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoToolTag extends AbstractMapTool {

    private static final Log log = LogFactory.getLog(InfoToolTag.class);

    @Override
    public String getOLControlName() {
        return "Obbelio.Control.Info";
    }

    @Override
    public String getOLControlInitObject() {
        try {
            InfoBean infobean = new InfoBean(super.getWorkspace(), "true",
                    "false");

            JSONObject obj = new JSONObject();
            // The bean is turned into JSON from its getters, and the workspace, UNCHECKED, CHECKED
            // and class keys are then removed so they are not sent to the client.
            JSONObject infoConfig = new JSONObject(infobean);
            infoConfig.remove("workspace");
            infoConfig.remove("UNCHECKED");
            infoConfig.remove("CHECKED");
            infoConfig.remove("class");
            obj.put("title", super.getMapToolInfo().getTooltipText());
            obj.put("displayClass", super.getMapToolInfo().getDisplayClass());
            obj.put("bundle", super.getMapToolInfo().getBundleJSON());
            obj.put("config", infoConfig);

            // tooltipConfig
            if (infobean.getTooltip().equalsIgnoreCase("true")) {
                obj.put("toolTipConfig", createTooltipConfig());
            }

            return obj.toString();
        } catch (JSONException ex) {
            Logger.getLogger(InfoToolTag.class.getName()).log(Level.SEVERE,
                    null, ex);
            // On a JSON error the control still receives an empty object literal.
            return "{}";
        }
    }

    /**
     * Lists every workspace layer with its tooltip field as the only column, or an empty column
     * list when the field is blank, and caps the search at one result. tooltipActive becomes true
     * once any layer has a field: for example, layers with "NAME" and a blank field give columns
     * ["NAME"] and [], and tooltipActive true. Returns null after logging if building fails.
     */
    public JSONObject createTooltipConfig() {
        JSONObject tooltipConfig = new JSONObject();
        try {
            JSONObject searchConfig = new JSONObject();
            searchConfig.put("maxTotalResults", 1);
            JSONArray layersConfig = new JSONArray();

            boolean isActive = false;
            List<Layer> layers = LayerBeansFactory.createLayers(getWorkspace());

            for (Layer l : layers) {
                JSONObject layerInfo = new JSONObject();
                layerInfo.put("layerId", l.getId());
                if (!StringUtils.isBlank(l.getFieldTooltip())) {
                    isActive = true;
                    layerInfo.put("columns",
                            new JSONArray().put(l.getFieldTooltip()));
                } else {
                    layerInfo.put("columns", new JSONArray());
                }
                layersConfig.put(layerInfo);
            }

            searchConfig.put("layers", layersConfig);
            tooltipConfig.put("searchConfig", searchConfig);
            tooltipConfig.put("tooltipActive", isActive);

            return tooltipConfig;

        } catch (Exception ex) {
            log.error("", ex);
        }

        return null;
    }

}
