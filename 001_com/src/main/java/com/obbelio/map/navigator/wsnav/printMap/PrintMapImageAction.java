/*
 * Renders the map for the session state named by the token parameter as an image and writes it
 * straight to the response. It borrows a map instance key from that state and locks the instance's
 * wrapper. Under the lock it sets the print size and collects the features saved under
 * "features_"+token, then renders with MapUtils.getMapImage. The key is released in finally even
 * when rendering throws.
 */
package com.obbelio.map.navigator.wsnav.printMap;

import com.obbelio.map.navigator.wsnav.ConfigUtils;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;

public class PrintMapImageAction extends Action {
	private static final Log log = LogFactory
			.getLog(PrintMapImageAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		log.debug("looking for image....");

		String token = request.getParameter("token");
		State state = (State) request.getSession().getAttribute(token);
		String mapInstanceKey = StateUtils.getMapInstanceKey(state);

		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, null);
			// The device bounds and locale are set on the shared wrapper, so the lock keeps
			// another request from changing them before this render ends.
			synchronized(mapWrapper){	
				boolean transparent = "true".equals(request.getParameter("transparent"));
				String sMaptype = request.getParameter("maptype");
				if (sMaptype == null) {
					sMaptype = "";
				}
				String sBasemap = request.getParameter("basemap");
				if (sBasemap == null) {
					sBasemap = "";
				}
				
				Integer transparency = null;
				
				try {
					// Fractions are floored, so "37.8" gives 37; a missing parameter throws
					// NullPointerException and, like bad text, falls back to 50.
					transparency = (int)Math.floor(new Double(request.getParameter("transparency")));
				} catch (NumberFormatException | NullPointerException e) {
					log.error("The transparency value is incorrect, falling back to default value (50)", e);
					transparency = 50;
					
				}
				// The setting is read as WIDTHxHEIGHT, so "800x600" gives x=800 and y=600.
				int x = Integer.parseInt(ConfigUtils.get("map.print.size").split("[x]")[0]);
				int y = Integer.parseInt(ConfigUtils.get("map.print.size").split("[x]")[1]);
								
				log.debug("bounds: " + mapWrapper.getMapJ().getBounds());
				
				mapWrapper.getMapJ().setDeviceBounds(new DoubleRect(0, 0, x, y));

				log.debug("bounds: " + mapWrapper.getMapJ().getBounds());
				
				
				JSONArray array = null;
				
				int calls = 0;
				
				// poll the session for the features saved by the save-features action
				while(array == null && calls < 50) {
					array = (JSONArray)(request.getSession().getAttribute("features_" + token));
					calls++;
				}
				
				// Removed so a later print with the same token does not reuse these features.
				request.getSession().removeAttribute("features_" + token);
								
				mapWrapper.setAttribute("preferredLocale",  request.getSession().getAttribute("preferredLocale"));
				
				// Transparency becomes opacity here: 30 is passed as 70.
				BufferedImage image = MapUtils.getMapImage(
						transparent, 
						100-transparency, 
						mapWrapper, 
						sMaptype, 
						state.getConfig().getMimeType(), 
						true, 
						sBasemap, 
						array);
				
				response.setContentType(state.getConfig().getMimeType());
				// Writes PNG when the MIME type contains "png" in any case, otherwise GIF.
				ImageIO.write(image, state.getConfig().getMimeType().toLowerCase().contains("png") ? "png" : "gif",  response.getOutputStream());

				return null;
			} 
		} finally {
			StateUtils.releaseMapInstanceKey(state, mapInstanceKey);
		}
	}
}
