/*
 * Struts tool action that turns a clicked screen pixel into longitude/latitude and redirects the
 * browser to a display page, passing the coordinates as the x and y query parameters. The map
 * wrapper is fetched by instance key and session, the conversion runs while the wrapper's lock is
 * held, and the target page comes from the workspace property captureXY.hostName, with the
 * context's DisplayXY.jsp as default.
 */
package com.obbelio.map.tools.capturexy;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.AbstractToolAction;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

/**
 * An action to process the capturexy command from the CaptureXY tool.<br>
 * return the target URI to the associated view.
 * 
 */
public class CaptureXYMapToolAction extends AbstractToolAction implements
		ServerProtocolString {
	private static final Log log = LogFactory
			.getLog(CaptureXYMapToolAction.class);

	@Override
	public ActionForward execute(AbstractToolAction.MapParam mapParam,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			String mapInstanceKey = mapParam.mapInstanceKey;
			String x = request.getParameter("pixelX");
			String y = request.getParameter("pixelY");
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request
					.getSession());
			// Holding the wrapper's lock keeps other requests from changing this shared MapJ
			// between setting the coordinate system and transforming; the EPSG:4326 setting stays
			// on the MapJ afterwards.
			synchronized (mapWrapper) {
				MapJ mapJ = mapWrapper.getMapJ();
				mapJ.setNumericCoordSys(CoordSysFactory.createCoordSys("EPSG:4326"));
				DoublePoint dp = mapJ
						.transformScreenToNumeric(new DoublePoint(Integer.parseInt(x),
								Integer.parseInt(y)));

				String defalutDisplayPage = request.getContextPath()+"/ui/base/pub/capturexy/DisplayXY.jsp";
				String hostName = mapWrapper.getWorkspace().getProperty(
						"captureXY.hostName", defalutDisplayPage);
				String uri = hostName + "?x=" + dp.x + "&y=" + dp.y;
				response.sendRedirect(response.encodeRedirectURL(uri));
				// Null tells Struts not to forward, since the redirect has already answered the
				// request.
				return null;
			}
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
	}

}
