package com.obbelio.map.tools.nv;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides access to dynamic info about the NameViewMapTool.
 */
public class NameViewToolTag extends AbstractMapTool{

	private static final Log log = LogFactory.getLog(NameViewToolTag.class);

	/**
	 * @return Obbelio.Control.ZoomToControl
	 */
	@Override
	public String getOLControlName() {
		return "Obbelio.Control.ZoomToControl"; 
	}

	/**
	 * Builds the object used to initialize the javascript control, including the bundle.
	 * @return a json string
	 */
	@Override
	public String getOLControlInitObject() {
		JSONObject obj = new JSONObject();
		StringBuilder sb=new StringBuilder();

		sb.append("{");
		sb.append("title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ");
		sb.append("displayClass: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ");
		sb.append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append("}");
		JSONObject mapToolInfo = obj.fromObject(sb.toString());
		mapToolInfo.put("bundle",super.getMapToolInfo().getBundleJSON());
		return mapToolInfo.toString();
	}

}
