/*
 * Checks that a workspace parameter was sent, sets the request attributes that the publication
 * popup page reads, and forwards to the "update" or the "default" mapping. Any failure is logged
 * and its message is written straight to the response. Returning null then tells Struts that no
 * forward follows.
 */
package com.obbelio.map.publisher;

import com.obbelio.jsptags.SetLocaleTag;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProPublishAction extends Action {

	private static Log log = LogFactory.getLog(ProPublishAction.class);
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException{
		String workspace = request.getParameter("workspace");
		String path = "";
		String update = request.getParameter("update");
		try{
			
			Locale locale = SetLocaleTag.processLocale(request);
		   	// The bundle is loaded only to check that it exists for this locale; a missing bundle
		   	// throws and takes the same error path as a missing workspace.
		   	ResourceBundle.getBundle("com.obbelio.map.publisher.client.publisher", locale);
		   	if(workspace==null || workspace.equals("")){
		   		throw new Exception("Missing parameter...");
		   	}else{
		   		request.setAttribute("popupPublication", "1") ;
		   		request.setAttribute("addFrameSet", "1") ;
		   		request.setAttribute("steps", "103.104.105") ;
		   		// The check ignores case, so "TRUE" also selects "update". A missing or other
		   		// value goes to "default".
		   		if(update!=null && update.equalsIgnoreCase("true"))
		   			path = mapping.findForward("update").getPath() ;
		   		else
		   			path = mapping.findForward("default").getPath() ;
		   	}
			
		}catch (Exception e) {
			log.error("",e);
			try{
				response.getWriter().println(e.getMessage());
			}catch (Exception e2) {
			}
			// Null means the response is already complete, here holding just the error message.
			return null;
		}
		// False makes this a server-side forward, so the attributes set above stay visible to the
		// target page.
		return new ActionForward(path,false);
	}
}
