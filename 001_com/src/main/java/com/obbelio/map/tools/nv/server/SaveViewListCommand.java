/*
 * Maintains the manual list of named views, stored as numbered property groups
 * named_view.N.description, .longitude, .latitude and .zoom starting at N=1. execute counts the
 * existing groups, then either deletes the views flagged in the request or rewrites the list from
 * the posted fields plus an optional new view; both paths set named_view.mode to manual and save.
 * Each counting loop stops at the first missing description, so groups must stay numbered without
 * gaps, and both rewrite paths keep this by renumbering from 1.
 */
package com.obbelio.map.tools.nv.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.servlets.Command;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveViewListCommand implements
		Command {

	private static final Log log = LogFactory
			.getLog(SaveViewListCommand.class);

	//
	// Private member variables.
	//

	private int numberName = 1;
	private Workspace workspace = null;
	private HttpServletRequest req = null;

	//
	// Public methods.
	//

	public void execute() throws Exception {

		try {

			WorkspaceProperties properties = workspace
					.getProperties();

			// Counts from the current numberName, which reset puts back to 1. With views 1 to 3
			// stored, the loop ends at 4, one past the last index, and setKey treats index 4 as
			// the row for a new view.
			while (properties.getProperty("named_view." + numberName
					+ ".description") != null) {

				numberName++;

			}

			// When deleteEvent is "true", ignoring case and surrounding spaces, only the deletion
			// runs and the edit path below is skipped.
			if (req.getParameter("deleteEvent").trim().equalsIgnoreCase("true")) {

				this.deleteKey(properties);
				properties.saveProperties();

				return;

			}

			this.removeAll(properties);
			this.setKey(properties);
			properties.saveProperties();

		} catch (Exception e) {

			// Exceptions are logged and not rethrown, so the caller sees a normal return.
			log.error(e);
		}

	}

	/**
	 * Keeps every view whose conserver.N parameter is absent, clears all groups and the mode, and
	 * writes the kept views back renumbered from 1; e.g. with views 1, 2 and 3 and conserver.2
	 * posted, views 1 and 3 become 1 and 2.
	 */
	private void deleteKey(WorkspaceProperties pro) {

		Vector des = new Vector();
		Vector lat = new Vector();
		Vector zoom = new Vector();
		Vector longi = new Vector();

		int b = 1;

		while (pro.getProperty("named_view." + b + ".description") != null) {

			// views marked with "conserver.<index>" are the ones being deleted
			if (req.getParameter("conserver." + b) != null) {

			}

			else {

				des.add(pro.getProperty("named_view." + b + ".description"));
				lat.add(pro.getProperty("named_view." + b + ".latitude"));
				longi.add(pro.getProperty("named_view." + b + ".longitude"));
				zoom.add(pro.getProperty("named_view." + b + ".zoom"));

			}

			b++;

		}

		this.removeAll(pro);

		int f = 1;

		for (int i = 0; i < des.size(); i++) {

			pro.setProperty("named_view." + f + ".description",
					(String) des.elementAt(i));
			pro.setProperty("named_view." + f + ".longitude",
					(String) longi.elementAt(i));
			pro.setProperty("named_view." + f + ".latitude",
					(String) lat.elementAt(i));
			pro.setProperty("named_view." + f + ".zoom", (String) zoom
					.elementAt(i));

			f++;

		}

		pro.setProperty("named_view.mode", "manual");

	}

	/**
	 * Copies each posted view with an index below numberName into consecutive slots. For example,
	 * numberName 4 with fields posted only for 1 and 3 stores them as 1 and 2 and leaves newMany
	 * at 3 for the new view.
	 */
	private void setKey(WorkspaceProperties pro) {

		int c = 1;
		int newMany = 1;

		while (c < numberName) {

			if (req.getParameter("named_view." + c + ".description") != null) {

				pro.setProperty("named_view." + (newMany) + ".description", req
						.getParameter("named_view." + c + ".description").trim());
				pro.setProperty("named_view." + (newMany) + ".longitude", req
						.getParameter("named_view." + c + ".longitude").trim());
				pro.setProperty("named_view." + (newMany) + ".latitude", req
						.getParameter("named_view." + c + ".latitude").trim());
				pro.setProperty("named_view." + (newMany) + ".zoom", req
						.getParameter("named_view." + c + ".zoom").trim());

				newMany++;

			}

			c++;

		}

		// After the loop c equals numberName, the index of the blank row for a new view.
		String description = req
				.getParameter("named_view." + c + ".description").trim();
		String latitude = req.getParameter("named_view." + c + ".latitude")
				.trim();
		String zoom = req.getParameter("named_view." + c + ".zoom").trim();
		String longitude = req.getParameter("named_view." + c + ".longitude")
				.trim();

		// the new view is only stored when all its fields are filled

		if (description == null || description.trim().equals("") || latitude == null
				|| latitude.trim().equals("") || zoom == null || zoom.trim().equals("")
				|| longitude == null || longitude.trim().equals("")) {

		} else {

			pro.setProperty("named_view." + newMany + ".description", description);
			pro.setProperty("named_view." + newMany + ".longitude", longitude);
			pro.setProperty("named_view." + newMany + ".latitude", latitude);
			pro.setProperty("named_view." + newMany + ".zoom", zoom);

		}

		// all views entered in the page in manual mode

		pro.setProperty("named_view.mode", "manual");

	}

	/**
	 * Removes groups from 1 up to the first missing description, then the mode key.
	 */
	private void removeAll(WorkspaceProperties pro) {

		int c = 1;

		while (pro.getProperty("named_view." + c + ".description") != null) {

			pro.removeProperty("named_view." + c + ".longitude");
			pro.removeProperty("named_view." + c + ".latitude");
			pro.removeProperty("named_view." + c + ".zoom");
			pro.removeProperty("named_view." + c + ".description");

			c++;

		}

		if (pro.getProperty("named_view.mode") != null) {

			pro.removeProperty("named_view.mode");

		}

	}

	public void reset() {
		numberName = 1;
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
