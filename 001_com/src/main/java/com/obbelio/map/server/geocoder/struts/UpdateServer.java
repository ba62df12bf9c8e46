/*
 * Saves the geocoder server held by the submitted MapMarkerForm, then records the outcome with
 * OperationLogger and returns a forward. If saving throws, an error message is stored in the
 * session and the "error" forward replaces "default". The returned forward is a new copy of the
 * chosen forward's path, redirect and context-relative flags.
 */
package com.obbelio.map.server.geocoder.struts;

import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.server.geocoder.MapMarkerServer;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * <p/>
 * Saves a geocoder server from the map marker form
 */
public class UpdateServer extends Action {
	
	/**
	 * <p/>
	 * Apache Commons Logging instance
	 */
	private static final Log log = LogFactory.getLog(UpdateServer.class);
	
	/**
	 * <p/>
	 * Saves the server and forwards to the default or error page
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		ActionForward forward = null;
		log.debug(".perform");
		
		Principal caller = (Principal)request.getSession().getAttribute("user.principal");
		boolean error_op = false;
		String error = "ok";
		// Stays -1 when save or getServerId throws, so logOperation records the attempt as an
		// insert.
		int serverID = -1;
		ActionErrors errors = new ActionErrors();
		
		try {
			MapMarkerForm mmForm = (MapMarkerForm)form;
			MapMarkerServer server = mmForm.getMapMarkerServer();
			server.save();
			serverID = server.getServerId();
			forward = mapping.findForward("default");
		} catch(Exception e) {
			log.error(e);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("action.error.update.server"));
		}
		
		if(errors.size() > 0) {
			// The errors are kept in the session under the Struts error key, so the error page can
			// still read them if the forward redirects.
			request.getSession().setAttribute(org.apache.struts.Globals.ERROR_KEY, errors);
			error_op = true;
			error = "fail";
			forward = mapping.findForward("error");
		}
		
		logOperation(caller, serverID, error_op);
		
		String path = forward.getPath();
		return new ActionForward(null, path, forward.getRedirect(), forward.getContextRelative());
	}
	
	/**
	 * Log the operation
	 */	
	private void logOperation(Principal principal, int id, boolean error) {
		OperationLogger ol = new OperationLogger();
		Map map = new HashMap();
		map.put("id", id + "");
		// An id of -1 is logged as an insert and any other id as an update; the status is "yes"
		// only when no error occurred.
		if(id == -1) {
			ol.log("Insert New Geocoder Server ", principal, (!error ? "yes" : "no"), map);
		} else {			
			ol.log("Update Geocoder Server ", principal, (!error ? "yes" : "no"), map);
		}
	}
}
