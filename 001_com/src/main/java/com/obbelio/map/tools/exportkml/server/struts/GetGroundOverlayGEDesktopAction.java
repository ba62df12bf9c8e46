/*
 * Serves a map image for a ground overlay to a Google Earth desktop client. The request's
 * privateToken must equal the workspace's KML private token before any image is made, and the
 * Google Earth service hook runs whether or not the token matches. After a valid token, a map
 * instance key is borrowed from the "default" pool. An image is rendered and written only when the
 * user agent contains "googleearth" and the export tool's ".use" property is true; before
 * rendering, the workspace's background transparency is forced to "0". Nested finally blocks first
 * restore that property and then release the pool key, and every path returns null because the
 * response is written directly.
 */
package com.obbelio.map.tools.exportkml.server.struts;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.exportkml.ExportKmlMapToolInfo;
import com.obbelio.map.tools.exportkml.server.GoogleEarthService;
import com.obbelio.map.tools.exportkml.server.GroundOverlayGenerator;
import com.obbelio.util.SpringContextUtil;
import com.obbelio.util.StringUtil;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

/**
 * Gets the ground overlay.
 */
public class GetGroundOverlayGEDesktopAction extends Action {
	private static final Log log = LogFactory.getLog(GetGroundOverlayGEDesktopAction.class);


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 * org.apache.struts.action.ActionForm,
	 * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
	                             HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		request.getQueryString();

		ApplicationContext ctx = SpringContextUtil.getApplicationContext();
		GoogleEarthService service = ctx.getBean("googleEarthService", GoogleEarthService.class);

		String encodedWorkspaceKey = request.getParameter("workspaceKey");
		// The decoded key goes only to the service hook, while the encoded key is used for the
		// token lookup and the pool.
		String workspaceKey = StringUtil.decode(encodedWorkspaceKey);

		// This is parsed before the token check, so a missing or non-numeric count throws
		// NumberFormatException even for a request that has no valid token.
		int count = Integer.parseInt(request.getParameter("count"));

		// A referer stored in the session attribute "embedReferer" takes precedence over the
		// Referer header, and the value is only logged.
		String referer = (String) request.getSession().getAttribute("embedReferer");
		if (referer == null) {
			referer = request.getHeader("Referer");
		}

		boolean isPrivateTokenCorrect = verifyPrivateToken(request, encodedWorkspaceKey);
		if (service != null) {
			service.beforeGroundOverlayRequest(workspaceKey, request, getServlet());
		}
	 	// With a wrong or missing token nothing is written, so the client gets an empty response.
	 	if(isPrivateTokenCorrect){
			String[] BBOX = request.getParameter("BBOX").split(",");
			int width = Integer.parseInt(request.getParameter("mapWidth"));
			String forceAlphaString = request.getParameter("forceTranslucidity");
			String alphaString = request.getParameter("translucidity");
			boolean transparent = "true".equals(request.getParameter("transparent"));

			log.debug("execute " + workspaceKey + ", " + width + ", "
					+ forceAlphaString + ", "
					+ count + ", " + referer);

			String imageKey = request.getParameter("imageKey");
			// The format comes from the last three characters of imageKey, so "tile.png" gives
			// "png" and the content type "image/png".
			String imageFormat = StringUtils.right(imageKey, 3);
			
			response.setContentType("image/" + imageFormat);

			response.setHeader("Geo.coordsys", "EPSG:4326");
			response.setHeader("Geo.coord_order", "Lon Lat");
			response.setHeader("Geo.bounding_box", request.getParameter("BBOX"));
			response.setHeader("Geo.pixel_registration", "Cell");

			MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry.get().getMapInstanceKeyPools().get("default");
			// The borrowed key must be handed back with the same encoded workspace key, which the
			// outer finally does.
			String mapInstanceKey = pool.getMapInstanceKey(encodedWorkspaceKey);
			try {
				MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
				// This is saved before the inner try so the finally can put it back, and a null
				// here means the property was absent and is removed again.
				String backup = mapWrapper.getWorkspace().getProperty("com.zalberio.render.backgroundTransparency");

				try {

					String userAgent = request.getHeader("user-agent");
					boolean isGoogleEarthRequest = userAgent != null && userAgent.toLowerCase().contains("googleearth");
					boolean isToolEnabled = mapWrapper.getWorkspace().getProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".use") != null
					        && Boolean.parseBoolean(mapWrapper.getWorkspace().getProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".use"));

					// If either condition fails, no bytes are written and the response stays
					// empty.
					if (isGoogleEarthRequest && isToolEnabled) {
						//if alphastring in paramaters is empty then we use alphastring from layer properties
						if (StringUtils.isEmpty(alphaString)
								&& mapWrapper.getWorkspace().getProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE) != null
							    && mapWrapper.getWorkspace().getProperty("com.zalberio.render.backgroundTransparency") != null
							    && mapWrapper.getWorkspace().getProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENCY) != null) {
							alphaString = mapWrapper.getWorkspace().getProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENCY);
						} else {
							//otherwise the tool's transparency is used when it is set and not -1
							if (mapWrapper.getWorkspace().getProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".transparency") != null
							        && Integer.parseInt(mapWrapper.getWorkspace().getProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".transparency")) != -1) {
								alphaString = mapWrapper.getWorkspace().getProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".transparency");
							}
						}
						// This changes the shared workspace only for the duration of this render,
						// and the finally below undoes it.
						mapWrapper.getWorkspace().setProperty("com.zalberio.render.backgroundTransparency", "0");

						GroundOverlayGenerator groundOverlayGen = new GroundOverlayGenerator();

						byte[] image = groundOverlayGen.createImage(BBOX, width,
						        mapWrapper, count, forceAlphaString,
						        alphaString, transparent);

						// The stream is flushed and closed right after the single write, so
						// nothing else can be added to the body.
						OutputStream o = response.getOutputStream();
						o.write(image);
						o.flush();
						o.close();
					}

				} finally {
					if (backup == null) {
						mapWrapper.getWorkspace().removeProperty("com.zalberio.render.backgroundTransparency");
					} else {
						mapWrapper.getWorkspace().setProperty("com.zalberio.render.backgroundTransparency", backup);
					}
				}

			} finally {
				// This runs even when rendering or property handling throws, so the pool does not
				// lose the key.
				pool.releaseMapInstanceKey(encodedWorkspaceKey, mapInstanceKey);
			}
		} else {
			return null;
		}
	 	// Returning a null forward tells Struts not to forward anywhere, because the image or the
	 	// empty body is already the whole response.
	 	return null;
	}

	/**
	 * Verifies if the private security token sent as request parameter matches
	 * the token on the workspace.
	 **/
	private boolean verifyPrivateToken(HttpServletRequest request,
	        String encodedWorkspaceKey) {

		// Any Throwable, for example from an unknown workspace key, is logged at debug level and
		// counts as a failed check.
		try {

			String tokenParameter = request.getParameter("privateToken");
			if (tokenParameter == null) {
				//parameter not found, return false
				return false;
			}

			Workspace workspace = ServerWorkspaceFactory.get(encodedWorkspaceKey);
			String workspaceToken = workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_KML_PRIVATE_TOKEN);
					// The request value is the receiver of equals, so a workspace with no token
					// property never matches.
					return (tokenParameter.equals(workspaceToken));
		}
		catch (Throwable t) {
			log.debug("Error validating a private kml token", t);
			return false;
		}
	}
}
