/*
 * Appends one view to a workspace's numbered named_view entries and saves them. Callers set
 * longitude, latitude, zoom, description and workspace before execute; the strings are stored
 * exactly as given. isReadyToCallExecute reports whether all five are set, but execute does not
 * call it. After saving, the workspace is freed from server memory by its key.
 */
package com.obbelio.map.tools.nv.server;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

public class SaveViewDescriptionCommand implements
		Command {

	//
	// Private member variables.
	//

	private String longitude = null;
	private String latitude = null;
	private String zoom = null;
	private String description = null;
	private Workspace workspace = null;

	//
	// Public methods.
	//

	public void execute() throws Exception {

		// The first index without a description becomes the new slot: with views 1 and 2 stored, c
		// ends at 3; if 2 is missing while 3 exists, the new view takes index 2.
		int c = 1;

		while (workspace.getProperty("named_view." + c + ".description") != null) {

			c++;
		}

		workspace.setProperty("named_view." + c + ".longitude", longitude);
		workspace.setProperty("named_view." + c + ".latitude", latitude);
		workspace.setProperty("named_view." + c + ".zoom", zoom);
		workspace.setProperty("named_view." + c + ".description", description);
		// Properties are saved before the workspace is released, so the new entries are written
		// out first.
		workspace.saveProperties();

		// free workspace of memory

		ServerWorkspaceFactory.freeWorkspaceOfMemory(this.workspace.getKey());

	}

	public void reset() {
		longitude = null;
		latitude = null;
		zoom = null;
		description = null;
		workspace = null;
	}

	public boolean isReadyToCallExecute() {
		if (longitude == null) {
			return false;
		}

		if (latitude == null) {
			return false;
		}

		if (zoom == null) {
			return false;
		}

		if (description == null) {
			return false;
		}

		if (workspace == null) {
			return false;
		}

		return true;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setZoom(String zoom) {
		this.zoom = zoom;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}

}
