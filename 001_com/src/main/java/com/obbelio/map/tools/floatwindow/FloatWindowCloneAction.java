/*
 * Opens a map in a floating window by copying the caller's map into a new map instance held in the
 * session. With a mapInstanceKey parameter, the source wrapper is cloned, stored under a new key
 * and given every request parameter as an attribute. Without one, a new wrapper is built from the
 * workspaceKey parameter and filled the same way. Either way the client is redirected to the
 * default forward, with the resulting key in the query string.
 */
package com.obbelio.map.tools.floatwindow;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;

import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FloatWindowCloneAction extends Action
{
	private static final Log log = LogFactory.getLog(FloatWindowCloneAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		String mapInstanceKey = request.getParameter("mapInstanceKey");
		String workspaceKey = request.getParameter("workspaceKey");
		try
		{
			if (request.getParameter("mapInstanceKey") != null)
			{
				String fromMapInstanceKey = request.getParameter("mapInstanceKey");
				//fromMapWrapper de la page qui demande au serveur de cloner la carte
				MapWrapper fromMapWrapper = MapStore.getMapWrapper(fromMapInstanceKey, request.getSession());
				//on clone le mapWrapper
				MapWrapper newMapWrapper = (MapWrapper) fromMapWrapper.clone();
				//on le sauve dans le store
				mapInstanceKey = MapStore.createMapWrapper(newMapWrapper, request.getSession()).toString();
				log.debug("**********************************************************");
				log.debug("mapInstanceKey: " +mapInstanceKey);
				log.debug("**********************************************************");
				// on récupère les paramètres
				setMapWrapperParam(request, newMapWrapper);
				// Overwrites the mapInstanceKey attribute just copied from the request, which
				// still held the source map's key, so the clone refers to its own key.
				newMapWrapper.setAttribute("mapInstanceKey", mapInstanceKey);
				// On force la valeur du paramètre floatWindowTool
				newMapWrapper.setAttribute("floatWindowTool", "true");
			}
			String title ="";
			if (mapInstanceKey != null)
			{
				MapStore.getMapWrapper(mapInstanceKey, request.getSession());
			}
			else
			{
				// Reached only when the request has no mapInstanceKey; the new wrapper's key
				// replaces the null one used in the redirect.
				mapInstanceKey = MapStore.createMapWrapper(workspaceKey, request.getSession()).toString();
				MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
				setMapWrapperParam(request, mapWrapper);
			}
			
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}

		ActionForward actionForward = mapping.findForward("default");
		
		String path = actionForward.getPath();
		
		// For a forward path of /float.jsp and key 12 this gives /float.jsp?mapInstanceKey=12, and
		// the true flag makes it a client redirect.
		path += "?mapInstanceKey="+ mapInstanceKey;
		
		return new ActionForward(path, true);
	}
	
	/**
	 * Copies every request parameter into the wrapper as an attribute of the same name; for a
	 * parameter sent several times, getParameter keeps only the first value.
	 */
	void setMapWrapperParam(HttpServletRequest request, MapWrapper mapWrapper)
	{
		Enumeration parameterNames = request.getParameterNames();
		while(parameterNames.hasMoreElements())
		{
			String paramKey = (String)parameterNames.nextElement();
			mapWrapper.setAttribute(paramKey, request.getParameter(paramKey));
		}
	}
}
