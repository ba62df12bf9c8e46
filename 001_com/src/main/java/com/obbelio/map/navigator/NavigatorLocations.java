package com.obbelio.map.navigator;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.edit.design.TemplateSelector;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.themes.server.ThematicInfos;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class looks for any user defined location definitions in the
 * various sources. 
 */
public class NavigatorLocations {

	private static Log log = LogFactory.getLog(NavigatorLocations.class);
	
	public static String IMAGE_SAMPLE_PATH = 
		"/com/obbelio/map/tools/nav/client/recenter.gif";
	
	/**
	 * This method looks for the css definition in any of: 
	 * -map wrapper attribute;<br>
	 * -wor file property;<br>
	 * -request parameter.
	 * <br><br>
	 * The map wrapper is found from the mapInstanceKey parameter, attribute
	 * or session thematic infos.
	 * If nothing is found, the default template css is used.
	 * A configured or relative location must be callable, else it is ignored;
	 * an absolute location from the request parameter is kept as given.
	 * A relative location is completed from the page address.
	 * @param request
	 * @return
	 */
	public static String getCssLocation(HttpServletRequest request) {
		String location = null;
		
		// try with the mapinstancekey
		String mapInstanceKey = request.getParameter("mapInstanceKey");
		if (mapInstanceKey == null)
			mapInstanceKey = (String) request.getAttribute("mapInstanceKey");
		
		if (mapInstanceKey == null) {
			// try with the session thematic Infos
			try{
			mapInstanceKey = ((ThematicInfos)request.getSession().getAttribute(
					"thematicInfos")).getMapInstanceKey();}catch(Exception e){}

		}
		
		if (mapInstanceKey != null) {
			MapWrapper mw = null;
			try {
				mw = MapStore.getMapWrapper(mapInstanceKey, null);
				location = (String) mw.getAttribute("css");
				
				if (location == null || location.equals("")||isUrlOk(request, location)) {
					// keep the value
				} else {
					// the css file cannot be reached => null
					location = null;
				}
				// need to try the wor
				if (location == null) {
					location = mw.getWorkspace().getProperty("navigator.css.location");
					if ((location == null)||(location.equals(""))||(isUrlOk(request, location))) {
						// keep the value
					} else {
						// the css file cannot be reached => null
						location = null;
					}					
				}
			} catch (UnauthorizedException e) {
				log.error(e);
			}
		}
		
		if (location == null) {
			// try with an external parameter
			location = request.getParameter("css");
			if (location == null || location.equals("")||isAbsoluteUrl(location)||isUrlOk(request, location)) {
				// keep the value
			} else {
				// the css file cannot be reached => null
				location = null;
			}
		}
				
		if (location == null || location.equals("") )
			location = TemplateSelector.getDefaultTemplateCss();
		
		// try to get complete path falling back to the page address
		URL baseHREF= null;
		try {baseHREF = new URL(
			request.getScheme()+"://" + request.getHeader("HOST") + 
			request.getContextPath() + "/");
		}catch (Exception ee) {}
		try {
			URL u = new URL(location);
		} catch (Exception ee) {
			try { location = new URL(baseHREF, location).toString();
			} catch (Exception eee) {}
		}

		return location;
	}


	/**
	 * Does the given url can be called? A relative url is resolved
	 * against the application address. Only a 404 answer makes it fail.
	 */
	public static boolean isUrlOk (HttpServletRequest request, String urlString) {
		if ((urlString == null)||(urlString.equals(""))) return false;
		String baseHREF = 
			request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+request.getContextPath();
		
		HttpURLConnection  connection = null;
		try {
			URL url ;
			if (!(urlString.startsWith("http://")||urlString.startsWith("https://"))) {
				url = new URL(baseHREF+"/"+urlString);
			} else {
				url = new URL(urlString);
			}
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("accept-charset", "UTF-8");

				if (connection.getResponseCode ()==HttpURLConnection.HTTP_NOT_FOUND) return false;
				return true;
			} finally {
				if (connection != null)
					connection.disconnect();
			}

		} catch (MalformedURLException muee) {	
			log.error(muee);
			return false;
		} catch (IOException ioe){
			log.error(ioe);
			return false;
		}
	}

	private static boolean isAbsoluteUrl(String urlString) {
		return urlString.startsWith("http://") || urlString.startsWith("https://");
	}

	/**
	 * This method looks for the images definition in any of: 
	 * -map wrapper attribute;<br>
	 * -request parameter.
	 * <br><br>
	 * The map wrapper is found from the mapInstanceKey parameter, attribute
	 * or session thematic infos.
	 * A configured or relative location must have a callable sample image, else
	 * it is ignored; an absolute location from the request parameter is kept as given.
	 * A relative location is completed from the page address and the
	 * result ends with a slash.
	 * @param request
	 * @return
	 */
	public static String getImagesLocation(HttpServletRequest request) {
		String location = null;

		// try with the mapinstancekey
		String mapInstanceKey = request.getParameter("mapInstanceKey");
		if (mapInstanceKey == null)
			mapInstanceKey = (String) request.getAttribute("mapInstanceKey");
		
		if (mapInstanceKey == null) {
			// try with the session thematic Infos
			try{
				ThematicInfos ti = ((ThematicInfos)request.getSession().getAttribute(
						"thematicInfos"));
			if (ti != null) mapInstanceKey = ti.getMapInstanceKey();
			}catch(Exception e){
				log.error("",e);
			}

		}
		
		if (mapInstanceKey != null) {
			MapWrapper mw = null;
			try {
				mw = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
				location = (String) mw.getAttribute("images");
				
				if (location == null || location.equals("")||isUrlOk(request, location+IMAGE_SAMPLE_PATH)) {
					// keep the value
				} else {
					// the images location cannot be reached => null
					location = null;
				}
			} catch (UnauthorizedException e) {
				log.error("",e);
			}
		}
		
		if (location == null) {
			// try with an external parameter
			location = request.getParameter("images");
			if (location == null || location.equals("")||isAbsoluteUrl(location)||isUrlOk(request, location + IMAGE_SAMPLE_PATH)) {
				// keep the value
			} else {
				// the images location cannot be reached => null
				location = null;
			}
		}
	
		
		// try to get complete path falling back to the page address
		URL baseHREF= null;
		try {baseHREF = new URL(
				request.getScheme()+"://" + request.getHeader("HOST") + 
				request.getContextPath() + "/");
			}catch (Exception ee) {}
			
		try {
			URL u = new URL(location);
		} catch (Exception ee) {
			try { location = new URL(baseHREF, location).toString();
			} catch (Exception eee) {}
		}
	    		
		try{
		if(!location.endsWith("/"))
			location+="/";
		}catch(Exception e){}
		
		return location;		
	}
}
