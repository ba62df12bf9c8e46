/*
 * Renders a map image for a Google Maps ground overlay from the request's center, zoom and pixel
 * size, and streams it back as a PNG. The action finds a map instance in one of two ways: it uses
 * the key given in the request, or it borrows one from the "default" key pool. It then checks the
 * caller's permission and temporarily reconfigures the shared MapJ view and a workspace property.
 * It renders through the map command controller and can apply server-side alpha. Nested finally
 * blocks restore the view and property, and return any borrowed key to the pool.
 */
package com.obbelio.map.server.googlemapsapi;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.ImageEncoder;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.acl.Acl;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetGroundOverlayImageAction extends Action {
	
	private static final Log log = LogFactory.getLog(GetGroundOverlayImageAction.class);
	
	public GetGroundOverlayImageAction(){
		
	}
	
	public ActionForward execute( ActionMapping mapping, ActionForm form,
								  HttpServletRequest request,HttpServletResponse response) 
	throws Exception {
		
		Principal caller = (Principal) request.getSession().getAttribute("user.principal");
		
		String mapInstanceKey= request.getParameter("mapInstanceKey");
		boolean isMapInstanceKey = false;
		if(mapInstanceKey != null && !mapInstanceKey.equals("")){
			isMapInstanceKey = true;
		}
		String encodedWorkspaceKey = request.getParameter("workspaceKey");
		String workspaceKey = StringUtil.decode(encodedWorkspaceKey);
		// These parses throw on a missing or malformed parameter before any pool key is borrowed,
		// so nothing needs releasing on that path.
		double x = Double.parseDouble(request.getParameter("x"));
		double y = Double.parseDouble(request.getParameter("y"));
		double zoom = Double.parseDouble(request.getParameter("zoom"));
		int mapWidth = Integer.parseInt(request.getParameter("mapWidth"));
		int mapHeight = Integer.parseInt(request.getParameter("mapHeight"));
		String forceAlphaString = request.getParameter("forceTranslucidity"); 
		String alphaString = request.getParameter("translucidity");
		Integer transparency = 0;
		    // With serverSideTranslucidity "true" and translucidity present, that value becomes
		    // the percent transparency used in the compositing step below; otherwise transparency
		    // stays 0, meaning fully opaque.
		    if ("true".equals(request.getParameter("serverSideTranslucidity"))){
		    	if (alphaString!=null){
		    		transparency = new Integer(alphaString);	
		    		alphaString = "0";
		    	}
		    }
		
		log.debug("execute "+workspaceKey+", "+x+", "+y+", "+zoom+", "+mapWidth+", "+mapHeight+", "+forceAlphaString);
		
		MapInstanceKeyPool pool = null;
		
		
		if(!isMapInstanceKey){
			pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("default");
			// The key is borrowed under the encoded workspace key, and the outer finally releases
			// it under the same key.
			mapInstanceKey = pool.getMapInstanceKey(encodedWorkspaceKey);
			log.info("generating sessionless gmaps ground overlay "+encodedWorkspaceKey);
		}else{
			log.info("generating sessionful gmaps ground overlay "+isMapInstanceKey);
		}
		
		try{
			
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			
			Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'", "workspaceKey", StringUtil.decode(mapWrapper.getWorkspace().getKey()));
			
			// Non-owners are served only when the workspace sets googlemapsapi.enabled to
			// something other than "false"; if the property is absent it defaults to "false", so
			// the caller gets 403. Returning null tells Struts the response is already handled.
			if (!acl.checkPermission(caller, Permissions.OWNER )){
				if ( mapWrapper.getWorkspace().getProperty("googlemapsapi.enabled", "false").equals("false")){
					response.sendError(response.SC_FORBIDDEN);
					return null;
				}
			}

			
			
			
			//--for processing translucidity
			String backupprop =mapWrapper.getWorkspace().getProperty("com.zalberio.render.backgroundTransparency");
			// Background transparency is forced to "0" for this render. The inner finally puts
			// back the earlier value, or removes the property if it had none.
			mapWrapper.getWorkspace().setProperty("com.zalberio.render.backgroundTransparency","0");
			
			
			
			MapJ mapj = mapWrapper.getMapJ();
			// Every view setting changed below is captured first, because the MapJ belongs to the
			// map instance and is reused. The finally block restores all six even if rendering
			// throws.
			CoordSys backup = mapj.getDisplayCoordSys();
			CoordSys numericBackup = mapj.getNumericCoordSys();
			LinearUnit unitsBackup = mapj.getDistanceUnits();
			DoubleRect boundsBackup = mapj.getDeviceBounds();
			DoublePoint centerBackup = mapj.getCenter();
			double zoomBackup = mapj.getZoom();
			try{
				mapj.setDisplayCoordSys(MapUtils.GOOGLE_COORDSYS);	
				mapj.setNumericCoordSys(MapUtils.GOOGLE_COORDSYS);
				mapj.setDistanceUnits(LinearUnit.meter);
				
				// Here x and y are longitude and latitude. The point is handed to forward and then
				// used as the map center, so the projection into Google coordinates must act on
				// this same object.
				DoublePoint center = new DoublePoint(x,y);
				CoordTransform ct = new CoordTransform(CoordSys.longLatDatumless,MapUtils.GOOGLE_COORDSYS);
				ct.forward(center);
				
				// The device bounds in pixels match the requested overlay size, so the rendered
				// image has mapWidth by mapHeight pixels.
				mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth,mapHeight));
				
				mapj.setCenter(center);
				
				mapj.setZoom(zoom);
				String mimetype="image/png";
				
				DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(null, mapWrapper,mimetype,null, null);
				MapCommandController.getMapController().execute(cmd);
				
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(cmd.getImageStream()));
				
				if ("true".equals(request.getParameter("serverSideTranslucidity"))){
					BufferedImage transparent = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR );
					Graphics2D g = transparent.createGraphics();
					 
					 
					// Opacity is (100 - transparency) / 100; for example, translucidity 30 gives
					// 0.7. Drawing SRC_OVER onto a blank ABGR image leaves every pixel at that
					// fraction of its alpha.
					g.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(100-transparency.intValue())/(float)100 ) );
					
					g.drawImage( image, null, 0, 0 );
					
					image = transparent;
				}
				
				response.setContentType(mimetype);
				
				if(mimetype.equals("image/png")){					
					ImageIO.write(image, "png", response.getOutputStream());
				}else{
					ImageEncoder imencoder = new ImageEncoder("image/gif");
			        imencoder.encode(image, response.getOutputStream());
				}
				
			}finally{		
			mapj.setDisplayCoordSys(backup);
			mapj.setNumericCoordSys(numericBackup);
			mapj.setDistanceUnits(unitsBackup);
			mapj.setDeviceBounds(boundsBackup);
			mapj.setCenter(centerBackup);
			mapj.setZoom(zoomBackup);
			if ( backupprop== null){mapWrapper.getWorkspace().removeProperty("com.zalberio.render.backgroundTransparency");}
			else{mapWrapper.getWorkspace().setProperty("com.zalberio.render.backgroundTransparency", backupprop );}
			}
			
					
			// Null is returned because the image has already been written to the response.
			return null;
		 
		}
		finally{
			// Only a key borrowed from the pool is released; a key supplied in the request is not
			// owned by this action.
			if(!isMapInstanceKey){
				pool.releaseMapInstanceKey(encodedWorkspaceKey, mapInstanceKey);
			}			
		}	
	}

}
