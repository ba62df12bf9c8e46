/*
 * Rebuilds a workspace's tool-per-layer properties from a map whose comma-separated keys are
 * translated into property names. Each public call reinitialises the fields and loads the
 * workspace, then removes every property containing display.tool or searchable.tool. It then
 * writes one property per map entry and saves the workspace. disableProperties writes "false" for
 * every entry instead of the map value.
 */
package com.obbelio.map.tools.display;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ToolsPropertiesCommand {
	private static final Log log = LogFactory.getLog(ToolsPropertiesCommand.class);
	
	private Map map = null;
	private WorkspaceProperties wsp = null;
	private String workspaceKey = "";
	private Workspace workspace;

	
	/**
	 * If the workspace lookup fails, the error is logged and rethrown as an IllegalStateException.
	 */
	private void init(Map map, String workspaceKey) {
		workspace = null;

		setWorkspaceKey(workspaceKey);
		setMap(map);
		
		try {
		    workspace = ServerWorkspaceFactory.get(workspaceKey);
		} catch (Exception ex){
			log.error("Error while initializing ToolsPropertiesCommand.", ex);
			throw new IllegalStateException("Error while initializing ToolsPropertiesCommand.", ex);
		}

	}

	public void disableProperties(Map map, String workspaceKey) {
		log.debug("disableProperties");

		init(map, workspaceKey);

		setProperties(true);

		workspace.saveProperties();

	}

	public void saveProperties(Map map, String workspaceKey) {
		log.debug("saveProperties");

		init(map, workspaceKey);

		setProperties(false);

		workspace.saveProperties();

	}

	private void setProperties(boolean disable) {
		String key = "";
		String value = "";
		// Clearing first means tool keys that are absent from the map are dropped rather than kept
		// from an earlier save.
		removeAllDisplayAndSearchableToolsProperty();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			value = (String) map.get(key);

			key = parseKey(key);

			log.debug("key: " + key);
			if (disable) {
				workspace.setProperty(key, "false");
			} else {
				workspace.setProperty(key, value);
			}
		}

	}

	/**
	 * Turns a key of four or five comma-separated tokens into a property name; the first token is
	 * ignored and the second is the layer id. For example "x,12,display,Foo" gives
	 * display.tool.Foo.layer.12 and "x,12,NAME,display,Foo" gives display.tool.Foo.layer.12.NAME.
	 * Fewer than four tokens makes nextElement throw NoSuchElementException; tokens after the
	 * fifth are ignored.
	 */
	private String parseKey(String key) {
		StringTokenizer tokenizer = new StringTokenizer(key, ",");
		String endKey = "";
		String tokenName = "";
		String fieldName = "";
		String toolType = "";
		int length = tokenizer.countTokens();
		tokenizer.nextElement();
		String tokenValue = (String) tokenizer.nextElement();
		if (length == 4) {
			toolType = (String) tokenizer.nextElement();
			tokenName = (String) tokenizer.nextElement();
			endKey = toolType.trim() + ".tool." + tokenName.trim() + ".layer." + tokenValue.trim();
		} else {
			fieldName = (String) tokenizer.nextElement();
			toolType = (String) tokenizer.nextElement();
			tokenName = (String) tokenizer.nextElement();
			endKey = toolType.trim() + ".tool." + tokenName.trim() + ".layer." + tokenValue.trim() + "." + fieldName.trim();
		}
		return endKey;
	}

	private void removeAllDisplayAndSearchableToolsProperty() {
		String key = "";

		Enumeration en = workspace.getProperties().propertyNames();

		while (en.hasMoreElements()) {
			key = (String) en.nextElement();
			if (isDisplayOrSearchableTool(key)) {
				workspace.removeProperty(key);
			}
		}
	}

	/**
	 * The match can fall anywhere in the key, not only at its start.
	 */
	private boolean isDisplayOrSearchableTool(String key) {
		return key.indexOf("display.tool") != -1
				|| key.indexOf("searchable.tool") != -1;
	}
	
	public void setMap(Map map) {
		this.map = map;
	}

	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
	}
}
