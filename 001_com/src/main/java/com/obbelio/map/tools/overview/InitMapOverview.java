/*
 * Finds the main map for the request, creates a separate overview map sized to the client's width
 * and height, and writes both keys back as a small object literal. The main map is found by
 * mapInstanceKey when that is non-empty. Otherwise it comes from a session State stored under the
 * token parameter, whose workspace key is used to find or create a wrapper. The overview map uses
 * the workspace named by the main workspace's overview key property, or the main workspace itself.
 * Any exception is logged and becomes a 500 if the response is not yet committed.
 */
package com.obbelio.map.tools.overview;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.obbelio.util.StringUtil;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitMapOverview extends Action {
	private static final Log log = LogFactory
			.getLog(InitMapOverview.class);

	public InitMapOverview() {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			String token = request.getParameter("token");
			String mapInstanceKey = request.getParameter("mapInstanceKey");

			MapWrapper mapWrapper = null;
			if (mapInstanceKey != null && !"".equals(mapInstanceKey)) {
				mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request
						.getSession());
			} else {
				// Find map State from the session
				State state = (State) request.getSession().getAttribute(
						token);
				// Find or create map in the session wrapper
				String encodedWorkspaceKey = StateUtils
						.getWorkspaceKey(state);
				String workspaceKey = encodedWorkspaceKey != null ? StringUtil
						.decode(encodedWorkspaceKey) : null;

				// Check the existence of the MapWrapper in the session
				mapWrapper = MapStore.getMapWrapper(encodedWorkspaceKey, request
						.getSession());

				// Create one
				if (mapWrapper == null) {
					// No wrapper is stored under the encoded workspace key, so one is created from
					// it, and its returned key becomes the mapInstanceKey reported to the client.
					mapInstanceKey = MapStore.createMapWrapper(
							encodedWorkspaceKey, request.getSession()).toString();
					mapWrapper = MapStore.getMapWrapper(mapInstanceKey,
							request.getSession());
				} else {
					// The lookup succeeded with the encoded workspace key, so that key itself
					// serves as the instance key sent back.
					mapInstanceKey = encodedWorkspaceKey;
				}
			}
			
			// Get data from the HTTP
			String width = request.getParameter("width");
			String height = request.getParameter("height");
			Workspace workspace = mapWrapper.getWorkspace();

			String overviewWorkspaceKey = workspace.getKey();
			// Retrieve the key of the map according to the property
			String name = OverviewMapToolInfo.class.getName();
			// A null or empty property keeps the main workspace's own key, so the overview then
			// shows the same workspace as the main map.
			if (workspace.getProperty(name + ".key") != null
					&& !workspace.getProperty(name + ".key").equals("")) {
				overviewWorkspaceKey = workspace.getProperty(name + ".key");
			}
			// This runs on every request, so each call asks MapStore for a new overview wrapper.
			String overviewKey = MapStore.createMapWrapper(overviewWorkspaceKey,
					request.getSession()).toString();
			mapWrapper = MapStore.getMapWrapper(overviewKey, request.getSession());			
			// Width and height must be integer strings, for example "200" and "150" give a
			// DoubleRect built from 0, 0, 200, 150. A missing or non-numeric value throws, which
			// the catch below turns into a 500.
			mapWrapper.getMapJ().setDeviceBounds(new DoubleRect(0, 0,Integer.parseInt(width),Integer.parseInt(height)));
			// Keys and values are unquoted, so the result is not strict JSON, for example
			// {overviewKey: 12, mapInstanceKey: 7}.
			String output = "{overviewKey: " + overviewKey + ", mapInstanceKey: " + mapInstanceKey + "}";
			OutputStream out = response.getOutputStream();
			out.write(output.getBytes());
			out.close();
		} catch (Exception e) {
			log.error(e);
			// After output has been written, sendError is no longer possible, so it is only tried
			// on an uncommitted response.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		return null;
	}

}
