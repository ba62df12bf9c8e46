/*
 * Handles a project save request from the navigator. It looks up the session's map state by the
 * form token, reserves that state's map instance key, and hands the map and the form's options to
 * a SaveProjectCommand. When the command yields a new workspace key and the form sent base map
 * JSON, it records the chosen base layer on that workspace. The reserved key is released in a
 * finally block, and every exception is logged and forwarded to "error".
 */
package com.obbelio.map.navigator.struts;

import com.obbelio.map.db.Project;
import com.obbelio.map.navigator.SaveProjectCommand;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.obbelio.util.StringUtil;

import java.io.StringReader;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SaveAction extends Action {
	
	private static Log log = LogFactory.getLog(SaveAction.class);
	
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException {

		SaveForm myForm = (SaveForm) form;
		
		try {
			
			// The form token is the session attribute name under which the caller's State was
			// stored.
			State state = (State) request.getSession().getAttribute(myForm.getToken());
			// This key is reserved here and must be released in the finally block, which also runs
			// on the early return below.
			String mapInstanceKey = StateUtils.getMapInstanceKey(state);
			try {
				// Prepare for saving
				MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, null);
				
				// An existing project is saved over only by its owner, as the form lists them
				Principal principal = (Principal) request.getSession().getAttribute("user.principal");
				// New projects skip the owner check; the key is decoded only for this check, and
				// the command receives it as submitted.
				if (!myForm.getIsNew() && !Project.checkPermission(principal, Permissions.OWNER, StringUtil.decode(myForm.getExistingWorkspaceKey()))) {
					return mapping.findForward("error");
				}
				// Save new data
				SaveProjectCommand cmd = new SaveProjectCommand();
				// All settings must be applied before execute(), and the new key is read only
				// after it.
				cmd.setPrincipal(principal);
				cmd.setMapWrapper(mapWrapper);
				cmd.setCopyTables(myForm.isCopyTables());
				cmd.setExistingWorkspaceKey(myForm.getExistingWorkspaceKey());
				cmd.setIsNew(myForm.getIsNew());
				cmd.setName(myForm.getName());
				cmd.setSaveDeploy(myForm.getSaveDeploy());
				cmd.setSaveDesign(myForm.getSaveDesign());
				cmd.setSaveParams(myForm.getSaveParams());
				cmd.execute();
				String newWorkspaceKey = cmd.getNewWorkspaceKey();
				
	            // Base map settings are optional: they are skipped when the command returns no key
	            // or the JSON is null or empty.
	            if ((newWorkspaceKey != null) && (myForm.getBaseMapInfo() != null) && (myForm.getBaseMapInfo().length() > 0)) {
	                JSONParser parser = new JSONParser();
	                JSONObject jsonObject = (JSONObject) parser.parse(new StringReader(myForm.getBaseMapInfo()));
	                Workspace workspace = ServerWorkspaceFactory.get(newWorkspaceKey);
	                workspace.setProperty("display.layer.google.default", (String) jsonObject.get("maptype"));
	                workspace.setProperty("display.layer.google.active", "false");
	                // Only the google, osm and bing flags are reset before the chosen one is
	                // switched on.
	                workspace.setProperty("display.layer.osm.active", "false");
	                workspace.setProperty("display.layer.bing.active", "false");
	                // The "basemap" value forms the property name, e.g. "osm" gives
	                // display.layer.osm.active = true.
	                workspace.setProperty("display.layer." + (String) jsonObject.get("basemap") + ".active", "true");
	                if ((Boolean) jsonObject.get("transparent")) {
	                    // The stored value is the complement of the sent value, e.g. transparency
	                    // 30.4 rounds to 30 and stores "70"; a missing value concatenates to
	                    // "null", fails to parse and ends in the error forward.
	                    workspace.setProperty("display.layer.transparency", "" + (100 - Math.round(Double.parseDouble(jsonObject.get("transparency") + ""))));
	                }
	                // The properties set above are persisted only by this call.
	                workspace.saveProperties();
	            }

				request.setAttribute("workspaceKey", newWorkspaceKey);
				return mapping.findForward("success");

			} finally {
				// Runs on success, on the permission failure and on exceptions, so the instance
				// key is never left reserved.
				StateUtils.releaseMapInstanceKey(state, mapInstanceKey);
			}
		} catch (Exception e) {
			// Catches failures from the state lookup, the command and the JSON handling alike.
			log.error("", e);
			return mapping.findForward("error");
		}
		
	}
}
