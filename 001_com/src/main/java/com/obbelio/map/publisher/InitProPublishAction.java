/*
 * Takes the workspace and update values that an earlier request left in the session and redirects
 * to the "default" forward with them as query parameters. Both attributes are removed first, so
 * each value is passed on only once.
 */
package com.obbelio.map.publisher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitProPublishAction extends Action {

	public ActionForward execute(
			ActionMapping mapping, 
			ActionForm form,
			HttpServletRequest request, 
			HttpServletResponse response) throws ServletException{
		String path = "";
		HttpSession session = request.getSession();
		String workspace = (String)session.getAttribute("publisher.workspace");
		String update = (String)session.getAttribute("publisher.update");

		// Both are removed before the redirect, so a later request through this action starts with
		// no stale values.
		session.removeAttribute("publisher.workspace");
		session.removeAttribute("publisher.update");
		
		path = mapping.findForward("default").getPath() ;
		if(workspace!=null)
		{
			path += "?workspace="+workspace;
		}
		// Workspace and update are each added only when the session held a value
		// for them.
		if(update!=null)
		{			
			// With workspace "w1" and update "true" the path ends "?workspace=w1&update=true".
			// With only update it ends "?update=true".
			path += (workspace!=null ? "&" : "?") + "update="+update;
		}

		// The true flag makes this a client redirect, so the browser sends a new request with the
		// built query string.
		return new ActionForward(path,true);
	}
}
