/*
 * Base class for client-side tool requests that are answered with a small HTML page running one
 * script. execute looks up the map by mapInstanceKey and then, while holding a lock on that
 * MapWrapper, calls the subclass's process. The returned script is written between the header and
 * the footer. An authorization failure becomes a ServletException. Any exception from process or
 * from writing the page is logged and not rethrown.
 */
package com.obbelio.map.tools;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Abstract base class for handling client side tools
 */
public abstract class MapAction extends Action implements ServerProtocolString {
	private static final Log log = LogFactory.getLog(MapAction.class);

	public static final String SCRIPT_VOID  = ""; 
	/**
	 * Refreshes the map only when the parent page's remoteScriptQueue is empty.
	 */
	public static final String SCRIPT_REFRESH_MAP = 
		"if(parent.remoteScriptQueue.length==0){parent.toolbars.refreshMap()}";
	/**
	 * Redraws the base layer only when the parent page's layersQueue is empty.
	 */
	public static final String SCRIPT_REFRESH_MAP_LAYER_CONTROL = 
		"if(parent.layersQueue.length==0){parent.map.kmsBaseLayer.redraw();}";
	/**
	 * The onload handler clears parent.scriptLoading once the page has loaded in its frame.
	 */
	private static final String HEADER = 
		"<html>\r\n" + 
		"<head></head>\r\n" + 
		"<body onload='parent.scriptLoading=false'>";
	private static final String FOOTER = 
		"</body>\r\n" + 
		"</html>\r\n";

	public final ActionForward execute(
		ActionMapping mapping, 
		ActionForm form, 
		HttpServletRequest request, 
		HttpServletResponse response) throws IOException, ServletException {

		MapWrapper mapWrapper = null;
		
		try {
			mapWrapper = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), request.getSession());
		} catch (UnauthorizedException e) {
			throw new ServletException(e);
		}
		
		// Locking on the wrapper makes requests for the same map instance run one at a time, while
		// requests for different maps run in parallel.
		synchronized(mapWrapper) {
			try {
				String script = process(mapping, form, request, response, mapWrapper);
				sendResponse(script, response, request);
			} catch (Exception e) {
				// The error is only logged, so the client receives whatever part of the page was
				// written, or nothing at all.
				log.error("", e);
			}
		}
		
		// Returning null tells Struts that the response is already written and no forward follows.
		return null;
	
	}

	public abstract String process(
		ActionMapping mapping, 
		ActionForm form, 
		HttpServletRequest request, 
		HttpServletResponse response,
		MapWrapper mapWrapper) throws IOException, ServletException;
		
	private void sendResponse(String script, HttpServletResponse response, HttpServletRequest request) 
		throws IOException, ServletException {

		String baseHREF = request.getScheme() + "://" + request.getHeader("HOST") + 
			request.getContextPath() + "/";
			
		// These hooks are protected, so a subclass can change the content type or wrap the script
		// in different markup.
		response.setContentType(getResponseContentType(request));	
		PrintWriter out = response.getWriter();
		out.println(getHtmlHeader());
		out.println("<script language='javascript'><!--");
		// The script is printed without escaping, inside an HTML comment within the script
		// element.
		out.println(script);
		out.println("//--></script>");
		out.println(getHtmlFooter());
	}

	protected String getResponseContentType(HttpServletRequest request) {
		return "text/html; charset=UTF-8";
	}

	protected String getHtmlHeader() {
		return HEADER;
	}

	protected String getHtmlFooter() {
		return FOOTER;
	}
}
