/*
 * Applies an edit form's outcome to a workspace, chosen by editString. "delete" erases the
 * workspace through ServerWorkspaceFactory, "edit" saves the button list, title and description,
 * and any other value does nothing. All failures are logged and rethrown as a RemoteException.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateWorkspaceCommand extends AbstractWorkspaceEditorCommand {
	
	private static Log log = LogFactory.getLog(UpdateWorkspaceCommand.class);
	
	private String editString;
	private String newTitle;
	private String checkedString;
	private String newDescriptionString;
	private String passwordString;
	private String submittedGroup;
	private String buttonString;

	public UpdateWorkspaceCommand() {
	}

	public void execute() throws Exception {
		if (isReadyToCallExecute() == false) {
			throw new RuntimeException("command.not.ready");
		}
		try {
			// The workspace is loaded before the action is chosen, so loading happens even for
			// delete and cancel.
			workspace = ServerWorkspaceFactory.get(workspaceKey);
			// Matching ignores case, so "Cancel" and "DELETE" are recognized; null, empty and
			// cancel leave the workspace untouched.
			if (editString != null
					&& !editString.equalsIgnoreCase("cancel")
					&& !editString.equalsIgnoreCase("")) {
				if (editString.equalsIgnoreCase("delete")) {
					ServerWorkspaceFactory.erase(workspaceKey);
				} else if (editString.equalsIgnoreCase("edit")) {
					WorkspaceProperties properties = workspace.getProperties();
					properties.setProperty("list.button", buttonString);
					if (newTitle != null) {
						workspace.setTitle(newTitle);
					}
					// The description is set even when none was given, in which case the value
					// passed is null, while the title changes only when non-null.
					workspace.setProperty("description", newDescriptionString);
					workspace.saveProperties();
				}
			}
		}
		catch (Throwable e) {
			UpdateWorkspaceCommand.log.error("", e);
			throw new RemoteException("", e);
		}
	}

	public boolean isReadyToCallExecute() {
		return true;
	}

	public void setEditString(String edit) {
		editString = edit;
	}

	public void setCheckedString(String checked) {
		checkedString = checked;
	}

	public void setNewTitle(String newTitle) {
		this.newTitle = newTitle;
	}

	public void setNewDescription(String newDescription) {
		newDescriptionString = newDescription;
	}

	public void setPassword(String password) {
		passwordString = password;
	}

	public void setGroup(String group) {
		submittedGroup = group;
	}
	public String getButtonString(){
		return this.buttonString;
	}
	public void setButtonString(String buttonString){
		this.buttonString = buttonString;
	}
}
