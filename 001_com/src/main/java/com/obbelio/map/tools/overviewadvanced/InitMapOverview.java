/*
 * Struts action that prepares an overview map instance for a project map and reports its key. It
 * reads the project and overview workspace keys, takes the center from the project's geoset or,
 * when a bbox parameter is present, from the midpoint of xmin/xmax/ymin/ymax. A temporary map with
 * the project's coordinate system, units, zoom and that center yields the bounds. An instance key
 * for the overview workspace is taken from the "default" pool, and its map gets the requested
 * pixel size, those bounds and the project zoom. The key is written to the response as
 * "{overviewKey: key}"; any failure yields HTTP 400 if the response is still uncommitted.
 */
package com.obbelio.map.tools.overviewadvanced;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitMapOverview extends Action {

	private static final Log log = LogFactory.getLog(InitMapOverview.class);
	
	/**
	 * <b> Get key for the overview map instance attached to the original map. </b>
	 * The overview map is taken from the default pool, set to the extent of the
	 * project map and its instance key is written to the response.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		try {
			Map<String, String[]> map = request.getParameterMap();
			// Indexing [0] on an absent parameter throws a NullPointerException, which the catch
			// below turns into a 400 response.
			String projectWorkspaceKey = map.get("workspaceKey")[0];
			String overviewWorkspaceKey = map.get("overviewKey")[0];
			// Only whether bbox is present matters; its value is never read.
			String[] isBBox = map.get("bbox");
			
			Workspace workspace = ServerWorkspaceFactory.get(projectWorkspaceKey);
			
			String width = request.getParameter("width");
			String height = request.getParameter("height");
			request.getParameter("zoomRatio");
			
			DoublePoint center = new DoublePoint (
			    		workspace.getGeoset().getCenter().getX(),
					   	workspace.getGeoset().getCenter().getY()	);
			
			if(isBBox != null) {
				center = getCenter(map);
			}
			Zoom zoom = workspace.getGeoset().getZoom();
			
			MapJ projectMapJ = new MapJ();
			// Both coordinate systems come from the geoset's MapBasic coordinate system string, so
			// bounds and center share one system.
			projectMapJ.setNumericCoordSys(CoordSys.createFromMapBasic(workspace.getGeoset().getCoordSys()));
			projectMapJ.setDisplayCoordSys(CoordSys.createFromMapBasic(workspace.getGeoset().getCoordSys()));
			projectMapJ.setDistanceUnits(UnitFactory.createLinearUnit(workspace.getGeoset().getZoom().getUnit()));
			
			projectMapJ.setZoom(zoom.getZoom());
			projectMapJ.setCenter(center);
			
			// Bounds are read after zoom and center are set, since they derive from both.
			DoubleRect bounds = projectMapJ.getBounds();			
			
			MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("default");
			
			String overviewMapInstanceKey = pool.getMapInstanceKey(overviewWorkspaceKey);
			
			MapWrapper mapWrapper =
	        		MapStore.getMapWrapper(overviewMapInstanceKey, request.getSession());
			
			//************* Apply properties from parent map*************//
	        
	        CoordSys tempCoordsys = mapWrapper.getMapJ().getNumericCoordSys();
	        
	        // Switching to the project's system makes the bounds below be read in project
	        // coordinates.
	        mapWrapper.getMapJ().setNumericCoordSys(projectMapJ.getDisplayCoordSys());
			// Example: width "200" and height "150" give device bounds (0, 0, 200, 150); a missing
			// or non-numeric value throws and leads to a 400 response.
			mapWrapper.getMapJ().setDeviceBounds(new DoubleRect(0,0,Integer.parseInt(width),Integer.parseInt(height))); 
			mapWrapper.getMapJ().setBounds(bounds);
			// Zoom is set last so the final zoom equals the project zoom.
			mapWrapper.getMapJ().setZoom(zoom.getZoom());
			
			mapWrapper.getMapJ().setNumericCoordSys(tempCoordsys);
            
			// The key is written unquoted inside braces, so the client must parse this exact form.
			String output = "{overviewKey: " + overviewMapInstanceKey + "}";
			
			OutputStream out = response.getOutputStream();
			out.write(output.getBytes());
			out.close();
		} catch (Exception e) {
			log.error(e);
			// Once the body has started, the status can no longer change, so the error is sent
			// only while uncommitted.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		// Null tells Struts the response is complete and no forward follows.
		return null;
	}
	
	private DoublePoint getCenter(Map<String, String[]> map) {
		DoublePoint point = null;
		// Example: xmin 0, xmax 10, ymin 20, ymax 40 give center (5, 30).
		Double xmin = Double.parseDouble(map.get("xmin")[0]);
		Double xmax = Double.parseDouble(map.get("xmax")[0]);
		Double ymin = Double.parseDouble(map.get("ymin")[0]);
		Double ymax = Double.parseDouble(map.get("ymax")[0]);
		point = new DoublePoint((xmin + xmax)/2, (ymin + ymax)/2);
		
		return point;
	}

}
