/*
 * Builds the redirect that opens the annotation description page for a click on the map. The
 * execute method copies the map instance key into a request attribute, reads the clicked pixel
 * position, switches the MapJ numeric coordinate system to its display system, and appends the
 * encoded click position and key plus the map bounds and device size to the page URL. Any
 * exception is logged and rethrown unchanged.
 */
package com.obbelio.map.tools.annotation;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.AbstractToolAction;
import com.zalberio.dp.FeatureSet;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

/**
 * Action that initialize the description dialog box for the annotation tool.
 *
 */
public class AnnotationToolAction extends AbstractToolAction
  implements ServerProtocolString {

  /** Logger. */
  private static final Log log = LogFactory.getLog(AnnotationToolAction.class);

  public AnnotationToolAction() {
    // do nothing
  }

  public ActionForward execute(AbstractToolAction.MapParam mapParam, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
    FeatureSet fs = null;
    try {
      String mapInstanceKey = mapParam.mapInstanceKey;
      request.setAttribute("mapInstanceKey",mapInstanceKey);

      String x = request.getParameter("pixelX");
      String y = request.getParameter("pixelY");

      MapWrapper mapWrapper = mapParam.mapWrapper;

      MapJ mapJ = mapParam.mapj;
      // The MapJ comes from the shared map parameters and is not switched back, so later users of
      // it keep the display coordinate system.
      mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
      mapJ.setBounds(mapJ.getBounds());

      DoubleRect bbox = mapJ.getBounds();
      DoubleRect widthHeight = mapJ.getDeviceBounds();

      StringBuffer sb = new StringBuffer();
      // The pixelX and pixelY parameters are passed on under the names mouseX and mouseY.
      sb.append("?mouseX=" + encodeParam(x));
      sb.append("&mouseY=" + encodeParam(y));
      sb.append("&mapInstanceKey=" + encodeParam(mapInstanceKey));
      // Bounds and sizes are appended as the plain text of their values, without URL encoding.
      sb.append("&xmin=" + bbox.xmin);
      sb.append("&ymin=" + bbox.ymin);
      sb.append("&xmax=" + bbox.xmax);
      sb.append("&ymax=" + bbox.ymax);
      sb.append("&width=" + widthHeight.width());
      sb.append("&height=" + widthHeight.height());

      String url;
      url = "/ui/base/annotation/AnnotationDescription.jsp" + sb.toString();
      // The true flag makes Struts send a client redirect rather than a server-side forward.
      return new ActionForward(url, true);

    } catch (Exception e) {
      log.error("", e);
      throw e;
    } finally {
      try {
        if (fs!=null) {
          fs.dispose();
        }
      } catch (Exception e1) {
        // ignored
      }
    }
  }

  /**
   * @param value a query parameter value.
   * @return the value encoded for use in a URL query string.
   * @throws UnsupportedEncodingException if UTF-8 is not supported.
   */
  private static String encodeParam(String value) throws UnsupportedEncodingException {
    // String.valueOf turns a missing (null) parameter into the text "null" rather than failing.
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }

}
