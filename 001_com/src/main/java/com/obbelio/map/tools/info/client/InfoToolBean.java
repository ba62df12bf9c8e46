/*
 * Builds a redirect to the info page for a click on the map image. It reads the click position
 * from the request and the map from the supplied parameter, then reads the map's current bounds
 * and its device size in pixels. All of these go into the query string of a client-side redirect
 * to Info.jsp.
 */
package com.obbelio.map.tools.info.client;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.AbstractToolAction;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

public class InfoToolBean extends AbstractToolAction implements
        ServerProtocolString {

    private static final Log log = LogFactory.getLog(InfoToolBean.class);

    public String getParameterKey() {
        return "infotool";
    }

    @Override
    public ActionForward execute(MapParam pParam, HttpServletRequest pRequest,
            HttpServletResponse response) throws Exception {
        try {
            String mapInstanceKey = pParam.mapInstanceKey;
            // Also sets the key as a request attribute, so code that reads the request can find
            // the same map instance.
            pRequest.setAttribute("mapInstanceKey", mapInstanceKey);
            String x = pRequest.getParameter("mapimage.x");
            String y = pRequest.getParameter("mapimage.y");

            StringBuffer sb = new StringBuffer();
            MapWrapper mapWrapper = pParam.mapWrapper;
            MapJ mapJ = mapWrapper.getMapJ();
            // Sets the numeric coordinate system to the display one, then writes the current
            // bounds back, so the bounds read next are taken after that switch.
            mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
            mapJ.setBounds(mapJ.getBounds());

            DoubleRect bbox = mapJ.getBounds();
            DoubleRect widthHeight = mapJ.getDeviceBounds();

            // Values are added as they are, with no encoding; a missing mapimage.x or mapimage.y
            // parameter shows up as the text null.
            sb.append("?mouseX=" + x);
            sb.append("&mouseY=" + y);
            sb.append("&mapInstanceKey=" + mapInstanceKey);
            sb.append("&xmin=" + bbox.xmin);
            sb.append("&ymin=" + bbox.ymin);
            sb.append("&xmax=" + bbox.xmax);
            sb.append("&ymax=" + bbox.ymax);
            sb.append("&width=" + widthHeight.width());
            sb.append("&height=" + widthHeight.height());

            servlet.getServletContext();

            Locale locale = (Locale) pRequest.getSession().getAttribute(
                    "preferredLocale");

            String url = "/ui/base/info/Info.jsp";

            url += sb.toString();

            // The true flag makes Struts answer with a client redirect, not a server-side forward.
            return new ActionForward(url, true);
        } catch (Exception e) {
            // The failure is logged and then rethrown, so the caller still sees it.
            log.error(e);
            throw e;
        }
    }

}
