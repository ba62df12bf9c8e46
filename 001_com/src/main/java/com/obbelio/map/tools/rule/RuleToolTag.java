/*
 * Map tool tag for the client-side rule control. It builds the control's init object as JSON from
 * the tool info, its bundle, and the workspace geoset's display units.
 */
package com.obbelio.map.tools.rule;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleToolTag extends AbstractMapTool {

    private static final Log log = LogFactory.getLog(RuleToolTag.class);

	public RuleToolTag() {
		super();
	}
	
	@Override
	public String getOLControlName() {
		return "Obbelio.Control.Rule";
	}

    @Override
    public String getOLControlInitObject() {
        MapWrapper mapWrapper = getMapWrapper();
        JSONObject obj = new JSONObject();
        obj.put("displayClass", super.getMapToolInfo().getDisplayClass());
        obj.put("id", super.getMapToolInfo().getName());
        obj.put("title", super.getMapToolInfo().getTooltipText());
        obj.put("bundle", super.getMapToolInfo().getBundleJSON());
        // This is the same display distance unit GetDistanceAction applies to MapJ. Both units are
        // sent as their toString text, so a null unit throws here.
        obj.put("unitDistance", mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit().toString());
        obj.put("unitSurface", mapWrapper.getWorkspace().getGeoset().getDisplayAreaUnit().toString());
        return obj.toString();
    }
}
