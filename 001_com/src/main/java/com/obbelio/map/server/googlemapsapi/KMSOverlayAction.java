/*
 * Puts the "language" request parameter, or the language of the request locale if there is none,
 * into the request attribute "language`, then forwards to the "default" mapping.
 */
package com.obbelio.map.server.googlemapsapi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class KMSOverlayAction extends Action{
	
	public KMSOverlayAction(){}
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, 
			HttpServletResponse response)throws Exception{
		
		
		if(request.getParameter("language")!=null){
			request.setAttribute("language", request.getParameter("language"));
		}
		else{
			// Used only when no "language" parameter was sent.
			request.setAttribute("language", request.getLocale().getLanguage());
		}
		
		
		return mapping.findForward("default");
		
	}

}
