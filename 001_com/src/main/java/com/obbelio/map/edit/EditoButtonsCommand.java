/*
 * Reads a workspace's list.button property, falling back to the configured list, and answers
 * whether a given tool appears in it.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.util.Tools;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditoButtonsCommand extends AbstractWorkspaceEditorCommand { 
	private static Log  log = LogFactory.getLog(EditoButtonsCommand.class);
	private String buttonList;
	private String                 handler;
	private ResourceBundle rb;
	public void execute() throws Exception {
		if (!isReadyToCallExecute()) {
			throw new RuntimeException("command.not.ready");
		} 
		try {
			workspace=ServerWorkspaceFactory.get(workspaceKey);
			buttonList=workspace.getProperty("list.button", Tools.getString("list.button"));
			
			
		} catch (Throwable e) {
			// Errors are only logged; buttonList then stays null and getButtonChecked returns an
			// empty string.
			log.error("", e);
		}
	} 

	public boolean isReadyToCallExecute() {
		return true;
	}


	public void setHandler(String handler) {
		this.handler = handler;
	}

	public String getHandler() {
		return handler;
	}
	

	public String getWorkspaceButtons(){	
		return buttonList;
	}
	
	/**
	 * Groups are split on braces and buttons on commas, and a button matches when it merely
	 * contains the tool name: for "{zoomIn,pan}{info}" and tool "zoom", the token "zoomIn" already
	 * yields "checked".
	 */
	public String getButtonChecked(String tool){	
		String buttons=getWorkspaceButtons();
		if (buttons==null)
			return "";
		StringTokenizer st=new StringTokenizer(buttons,"{}");
		while (st.hasMoreTokens()) {//List of buttons
			StringTokenizer stTools = new StringTokenizer(st.nextToken(),",");
			while (stTools.hasMoreTokens()) {// each button
				if(stTools.nextToken().indexOf(tool)!=-1) 
					return "checked";
			}
		}
		return "";
	}
}
