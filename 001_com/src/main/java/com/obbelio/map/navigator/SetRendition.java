/*
 * Adds a symbol annotation at the center of the rectangle given by the xMin, xMax, yMin and yMax
 * request parameters. It finds the session's map wrapper by mapInstanceKey and switches the map's
 * numeric coordinate system to long/lat. It then transforms the center point, builds a rendition
 * from the rendition parameter and hands both to AnnotationUtil. No response body is written and
 * the forward returned is always null.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.annotation.AnnotationUtil;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetRendition extends Action {

	private static final Log log = LogFactory.getLog(SetRendition.class);


	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String xMin = request.getParameter("xMin");
		String xMax = request.getParameter("xMax");
		String yMin = request.getParameter("yMin");
		String yMax = request.getParameter("yMax");

		String mapInstanceKey = request.getParameter("mapInstanceKey");
		String renditionString;
		MapWrapper mapWrapper = null;
		CoordSys prevCoord = null;
		try {
			// prevCoord is still null if this lookup throws, so the catch block skips the restore,
			// which needs the wrapper.
			mapWrapper =  MapStore.getMapWrapper(mapInstanceKey, request.getSession());
			// The numeric coordinate system is switched to long/lat here and restored before each
			// return, and before a failure is thrown.
			prevCoord = mapWrapper.getMapJ().getNumericCoordSys();
			CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 157, \"m\", 0");
			// The transform is built from the system in effect before the switch on the next
			// steps, so it maps points from the map's own numeric coordinates to long/lat.
			CoordTransform transform = new CoordTransform(prevCoord,CoordSys.longLatDatumless);
			mapWrapper.getMapJ().getDistanceUnits();
			mapWrapper.getMapJ().setNumericCoordSys(CoordSys.longLatDatumless);

			renditionString = request.getParameter("rendition");
			// A null, empty or "NONE" (any case) rendition adds nothing; the early return restores
			// the coordinate system itself because the catch block does not run.
			if(renditionString == null || renditionString.length() == 0 || "NONE".equalsIgnoreCase(renditionString)) {
				mapWrapper.getMapJ().setNumericCoordSys(prevCoord);
				return null;
			}

			// Defaut label font rendition
			Rendition labelRendition = null;
			if(mapWrapper.getWorkspace().getProperty("annotationTool.text.font") != null) {
				String labelRenditionString = mapWrapper.getWorkspace().getProperty("annotationTool.text.font");
				labelRendition = RenditionFactory.createFromMapBasic(labelRenditionString);
			}
			// The annotation goes at the midpoint of each range, e.g. yMin 10 and yMax 20 give y
			// 15. A missing bound makes parseDouble throw, which ends in the ServletException
			// below.
			double y = (Double.parseDouble(yMin) + Double.parseDouble(yMax)) / 2d;
			double x = (Double.parseDouble(xMin) + Double.parseDouble(xMax)) / 2d;
			DoublePoint point = new DoublePoint(x,y);
			// point.x and point.y are read afterwards as the annotation position, so they are
			// taken to hold the long/lat result of this call.
			transform.forward(point);
			Rendition symbolRendition = RenditionUtil.createRendition(renditionString,mapWrapper.getWorkspace().getScreenResolution());
			AnnotationUtil.addAnnotation(mapWrapper,point.x,point.y,symbolRendition,null,null);
			mapWrapper.getMapJ().setNumericCoordSys(prevCoord);

		} catch (Exception e) {
			if (prevCoord != null) {
				mapWrapper.getMapJ().setNumericCoordSys(prevCoord);
			}
			// Only the message is kept; the original exception is not attached as the cause.
			throw new ServletException(e.getMessage());
		}
		return null;
	}
}
