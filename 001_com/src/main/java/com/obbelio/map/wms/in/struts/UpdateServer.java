/*
 * Creates or updates a WMS server from the request parameters "description" and "url", then
 * redirects. When "id" is present, the server is loaded by that numeric id and its fields are
 * overwritten; otherwise a new one is created. Any failure becomes a global error kept in the
 * session, and the redirect goes to the server description page with error=fail instead of the
 * server list with error=ok. Every call is logged with the caller and the id.
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.wms.in.WMSException;
import com.obbelio.map.wms.in.WMSServer;
import com.obbelio.map.wms.in.WMSServerFactory;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * <p>
 * Insere novo servidor WMS. Se parametro id esta presente entao
 * atualiza as informaes.
 * </p>
 */
public class UpdateServer extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String id = request.getParameter("id");
		
		Principal caller = (Principal) request.getSession().getAttribute(
		"user.principal");
		
		String path = mapping.findForward("/serverList").getPath();
		
		ActionErrors errors = new ActionErrors();
		
		boolean error_op = false;
		String error = "ok";
		WMSServer server = null;
		try {
			
			String description = request.getParameter("description");
			String url = request.getParameter("url");
			if (id != null) {
				// A non-numeric id makes parseInt throw NumberFormatException, which the generic
				// handler below turns into the "Exception.error" message.
				server = WMSServerFactory.findServerByID(Integer.parseInt(id));
				server.setDescription(description);
				server.setUrl(url);
			} else {
				server = WMSServerFactory.create(description,url);
			}
			server.save();

		} catch (WMSException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					e.getMessage()));
		} catch (Exception e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					"Exception.error"));
		}

		if (errors.size() > 0) {
			
			// The server is kept in the session so the description page can show it again; it is
			// null if the lookup or create threw before assignment.
			request.getSession().setAttribute("wmsServer",server);
			
			request.getSession().setAttribute(Globals.ERROR_KEY, errors);
			error_op = true;
			error = "fail";
			path = mapping.findForward("/serverDescription").getPath(); 
			
			if (id != null) {
				// For example, id "7" gives the description path plus "?id=7&error=fail".
				path += "?id="+id+"&error="+error;
			} else {
				path += "?error="+error;
			}
		} else {
			path += "?error="+error;
		}
		
		logOperation(caller,id,error_op);
		
		// The second argument makes this a redirect, which is why the errors travel in the session
		// rather than as request attributes.
		return new ActionForward(path, true);
	}
	
	private void logOperation(Principal principal, String id, boolean error) {
		Map map = new HashMap();
		// For a new server id is null, so the logged value is the string "null".
		map.put("Sid", id+"");
		OperationLogger ol = new OperationLogger();
		// The status argument is "yes" when the operation succeeded and "no" when it failed.
		ol.log("UpdateWMSServer ", principal, error==false?"yes":"no", map);
	}
}
