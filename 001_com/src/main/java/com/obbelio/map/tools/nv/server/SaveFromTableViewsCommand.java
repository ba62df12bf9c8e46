/*
 * Switches the workspace's named views to auto mode. execute stores the tableList and columnList
 * request parameters as named_view.tablename and named_view.fieldname, sets named_view.mode to
 * auto, and saves the workspace properties. setWorkspace and setRequest must be called first;
 * isReadyToCallExecute returns true only when both are set, and reset clears both.
 */
package com.obbelio.map.tools.nv.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.servlets.Command;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveFromTableViewsCommand implements
		Command {

	private static final Log log = LogFactory
			.getLog(SaveViewListCommand.class);

	//
	// Private member variables.
	//

	
	private Workspace workspace = null;
	private HttpServletRequest req = null;

	//
	// Public methods.
	//

	public void execute() throws Exception {

		try {

			WorkspaceProperties properties = workspace.getProperties();
			// Old keys are removed before the new ones are set, so an earlier mode or table choice
			// does not survive the save.
			this.removeAll(properties);
			this.setKey(properties);
			properties.saveProperties();

		} catch (Exception e) {

			// Failures are logged and passed on to the caller.
			log.error(e);
			throw e;
		}

	}

	private void setKey(WorkspaceProperties pro) {
		
		String tableName = req.getParameter("tableList");
		String filedName = req.getParameter("columnList");
		
		pro.setProperty("named_view.tablename", tableName);
		pro.setProperty("named_view.fieldname", filedName);
		pro.setProperty("named_view.mode", "auto");
		
	}

	private void removeAll(WorkspaceProperties pro) {

		// The field name is removed only together with the table name, which setKey always writes
		// as a pair.
		if (pro.getProperty("named_view.tablename") != null) {

			pro.removeProperty("named_view.tablename");
			pro.removeProperty("named_view.fieldname");

		}

		if (pro.getProperty("named_view.mode") != null) {

			pro.removeProperty("named_view.mode");

		}

	}

	public void reset() {
		workspace = null;
		this.req = null;
	}

	public boolean isReadyToCallExecute() {
		if (workspace == null) {
			return false;
		}

		if (this.req == null) {
			return false;
		}

		return true;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}

	public void setRequest(HttpServletRequest req) {

		this.req = req;
	}

}
