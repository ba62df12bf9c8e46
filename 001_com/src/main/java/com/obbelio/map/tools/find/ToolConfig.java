/*
 * Form bean for the find tool's configuration page: it carries the workspace key, the tool's
 * on/off flag and a search element list built from the workspace on first request.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.find.wizard.AdvancedSearchUI;
import com.obbelio.map.tools.find.wizard.SearchUI;

import java.util.Locale;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionServlet;

public class ToolConfig extends ActionForm {
	private SearchElementList searcheElementList;
	private SearchUI advancedSearchUI;

	private String workspaceKey = null;
	private boolean active = false;
	
	private Locale loacel;
	/**
	 * Built lazily from workspaceKey, so the key has to be set before the first call; later calls
	 * return the same list.
	 */
	public SearchElementList getSearchElementList() throws Exception {
		if (searcheElementList == null) {
			searcheElementList = FindObjectsFactory.createSearchElementList(workspaceKey);
		}
		return searcheElementList;
	}

	public void setSearchElementList(SearchElementList searcheElementList) {
		this.searcheElementList = searcheElementList;
	}

	public SearchUI getAdvancedSearchUI() {
		return advancedSearchUI;
	}

	public void SearchUI(AdvancedSearchUI advancedSearchUI) {
		this.advancedSearchUI = advancedSearchUI;
	}

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getWorkspaceKey() {
		return workspaceKey;
	}
	/**
	 * Only when no ActionServlet is attached does this load the active flag from the workspace
	 * property "tool.<FindMapToolInfo class name>.use". new Boolean gives true only for "true" in
	 * any case, so a missing property yields false.
	 */
	public void setWorkspaceKey(String workspaceKey) throws Exception {
		ActionServlet as = this.getServlet();
		this.workspaceKey = workspaceKey;
		if (as == null) {
			FindMapToolInfo fmi = new FindMapToolInfo();
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
			active = new Boolean(workspace.getProperty("tool." + fmi.getClass().getName() + ".use")).booleanValue();
		}
	}

}
