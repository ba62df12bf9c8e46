/*
 * Turns a Struts action call into a call to tool code with the current map already resolved. The
 * Struts execute reads mapInstanceKey from the request and looks up the MapWrapper in the session
 * through MapStore. It packs the wrapper, its workspace, the workspace key and the MapJ into a
 * MapParam and passes that to the subclass's abstract execute. Helpers build a forward that
 * redraws the map and the web application's base URL.
 */
package com.obbelio.map.tools;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.mapj.MapJ;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * All tool Actions should extend this class.
 *
 */
public abstract class AbstractToolAction extends Action {
	
	public final String MAPINSTANCEKEY = "mapInstanceKey";
	
	/**
	 * Per-request holder that the Struts execute fills before the subclass execute runs.
	 */
	public class MapParam {
		public String mapInstanceKey;
		public MapWrapper mapWrapper;
		public Workspace workspace;
		public String workspaceKey;
		public MapJ mapj;
	}

	public abstract ActionForward execute(MapParam mapParam, HttpServletRequest request, HttpServletResponse response)
		throws Exception;

	public ActionForward execute(ActionMapping mapping, 
                                 ActionForm form, 
                                 HttpServletRequest request, 
                                 HttpServletResponse response) throws Exception {
		ActionForward nextAction; 
		MapParam mapParam = new MapParam();
		
		mapParam.mapInstanceKey = request.getParameter (MAPINSTANCEKEY); 
		mapParam.mapWrapper = MapStore.getMapWrapper(mapParam.mapInstanceKey, request.getSession());
		// This line sits outside the try, so a failed lookup here propagates as-is and is not
		// wrapped in a MapException.
		mapParam.workspaceKey = mapParam.mapWrapper.getWorkspace().getKey();
        
		try { 
			mapParam.workspace = mapParam.mapWrapper.getWorkspace();
			mapParam.mapj = mapParam.mapWrapper.getMapJ();
			nextAction = execute(mapParam, request, response);
		} catch (Exception e) { 
			// Any exception from tool code is rethrown tagged with the workspace key captured
			// above.
			throw new MapException(mapParam.workspaceKey, e);
		}

		return nextAction; 
	}

	/**
	 * Return an action forward to `map' servlet to re-draw the map.
	 */ 
	public ActionForward getMapImageForward(MapParam mapParam) {
       // The path is "/" plus the servlet init parameter plus the fixed Map path, with the map key
       // appended, and false makes it a forward rather than a redirect.
       String path = "/" + getServlet().getServletContext().getInitParameter("servlet") + "/tools.nav.server./Map?mapInstanceKey=" + mapParam.mapInstanceKey;
       return new ActionForward(path, false);
	}
	
	/**
	 * Get the web application base URL
	 */
	public String getBaseHREF(HttpServletRequest request) {
		// The host comes from the Host header, so a port appears only if the client sent one.
		return request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath();
	}

}
