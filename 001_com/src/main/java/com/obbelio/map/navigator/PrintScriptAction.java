/*
 * Struts action whose response body is JavaScript. When the calling page runs it, the script
 * writes a style rule sizing `#map_iframe`, then the iframe pointing at the navigator page for the
 * map instance key from the request attribute, then a script tag loading Map.js. The map size
 * comes from running EditMapWindowDimensionsCommand on the workspace of the MapStore wrapper for
 * that key. Any exception turns the response into an HTTP 500.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.edit.EditMapWindowDimensionsCommand;
import com.obbelio.map.om.Workspace;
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
 * Returns a javascript that writes into the calling page an iframe
 * displaying the map of the mapInstanceKey request attribute, sized
 * from the workspace map window dimensions.
 */
public class PrintScriptAction extends Action
implements ServerProtocolString{

	private static Log log = LogFactory.getLog(PrintScriptAction.class);
	
	static String webXMLImageAlias = null;
	 
	static String webXMLJavaScriptAlias = null;

	/**
	 * Write the script that embeds the map iframe and loads Map.js.
	 */
	public ActionForward execute(
			ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException	{
	
		// Built from the HOST header, so generated URLs use the host name the browser used; the
		// trailing slash lets relative paths be appended directly.
		String baseHREF = 
			request.getScheme()+"://"+request.getHeader("HOST")+request.getContextPath()+"/";
		
		String mapInstanceKey = (String) request.getAttribute("mapInstanceKey");
		
		MapWrapper mapWrapper = null;
		
		try {
			String userAgent = request.getHeader("User-Agent");
			String urlString = null;
	
			// No-cache headers make every page load fetch a fresh script with the current key and
			// dimensions.
			response.setHeader("Cache-Control", "no-cache");	
			response.setHeader("Pragma", "no-cache");	
			response.setContentType("application/x-javascript");
						
			PrintWriter out = response.getWriter();
			
			EditMapWindowDimensionsCommand emwd = 
				new EditMapWindowDimensionsCommand();
			
			mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			Workspace workspace = mapWrapper.getWorkspace();
			// The workspace must be set before execute, and the width and height are read only
			// after execute has run.
			emwd.setWorkspace(workspace);
			emwd.execute();
			int width = emwd.getMapWidth();
			int height = emwd.getMapHeight();
			
			// Browsers reporting "Mozilla/4." without "MSIE" get only a not-supported message; the
			// MSIE check keeps browsers that also send "Mozilla/4.0" out of this branch.
			if(userAgent != null && userAgent.indexOf("Mozilla/4.")!= -1 && userAgent.indexOf("MSIE")== -1){
				out.println("document.writeln('this browser is not supported');");
			}else{
				String iframeSrc = 
					baseHREF+"ui/custom/navigator/js/navigator.do?mapInstanceKey=" + mapInstanceKey;
				
				out.println("var baseHREF='"+baseHREF+"';");
				out.println("document.writeln('<style> #map_iframe { width: " +
						width + "; height: " + height + ";}</style>');");
				
				// The two iframe forms differ only in their padding style.
				if (userAgent.indexOf("MSIE") != -1) {
					out.println("document.writeln('<iframe id=\"map_iframe\" name=\"Map_\" src=\"" + 
							response.encodeURL(iframeSrc) +
							"\"  SCROLLING=no  FRAMEBORDER=no "+
							"style=\"border:1px solid #d9d9d9;padding-left:1px\"" +
							"></iframe>');");
				} else {
					out.println("document.writeln('<iframe id=\"map_iframe\" name=\"Map_\" src=\"" + 
							response.encodeURL(iframeSrc) +
							"\"  SCROLLING=no  FRAMEBORDER=no "+
							"style=\"border:1px solid #d9d9d9;padding-right:2px;padding-bottom:1px\"" +
							"></iframe>');");
				}
				// The key is written as a page global before the Map.js script tag is emitted.
				out.println("var mapInstanceKey = '"+mapInstanceKey+"';");
				out.println("document.writeln('<script src=\"" + baseHREF + 
						"ui/custom/navigator/js/js/Map.js\"></script>')");
			}
						
		} catch (Exception e) {
			// Returning null afterwards tells Struts the response is already handled, so there is
			// no forward.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("",e);
		}
		return null;
	}
}
