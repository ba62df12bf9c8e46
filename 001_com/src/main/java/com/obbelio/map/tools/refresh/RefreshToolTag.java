/*
 * Builds the JavaScript object literal that configures the client-side refresh control, from the
 * tool's display class, name and tooltip plus two workspace properties. When refresh.hide is
 * "true", the literal carries a hidden flag. When refresh.interval is present, is not "-1" and
 * looks numeric, it also turns on automatic refresh with that value.
 */
package com.obbelio.map.tools.refresh;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefreshToolTag extends AbstractMapTool {
	private static final Log log = LogFactory.getLog(RefreshToolTag.class);

	public RefreshToolTag() {
		super();
	}

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.Refresh";
	}
	
    @Override
    public String getOLControlInitObject() {
    	Workspace workspace = getWorkspace();
    	String hideProperty = workspace.getProperty("refresh.hide");
    	boolean hideButton = false;
    	// The comparison ignores case, so "TRUE" also hides the button, while an absent property
    	// (null) leaves it shown.
    	if("true".equalsIgnoreCase(hideProperty)) {
    		hideButton = true;
    	}
    	String intervalProperty = workspace.getProperty("refresh.interval", "-1");
    	boolean bInterval = intervalProperty.equals("-1") ? false : true;
    	// The unquoted interval is written straight into the literal, so only an optionally signed
    	// integer or decimal, with optional surrounding spaces, is accepted.
    	if (bInterval && !intervalProperty.matches("\\s*-?\\d+(\\.\\d+)?\\s*")) {
    		log.warn("Ignoring non-numeric refresh.interval value");
    		bInterval = false;
    	}
    	// Each value goes through String.valueOf before quoting, so a null field appears as the
    	// quoted text "null".
    	String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ","
    						+ "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) +", "
    						+ "title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()));
    	if (hideButton) {
    		sReturn += ",hidden:true";
    	}
    	if (bInterval) {
    		sReturn += ",automaticRefresh:true";
    		sReturn += ",automaticRefreshInterval:" + intervalProperty;
    	}
    	sReturn += " }";
    	return sReturn;
    }
}
