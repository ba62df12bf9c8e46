/*
 * Renders a WMS GetMap request as an image of one workspace. Request parameters are copied under
 * upper-case names, and the LAYERS value serves as the workspace key for borrowing a map instance
 * key from the "wms" pool. The map wrapper for that key is sized to WIDTH by HEIGHT and bounded by
 * BBOX. MapUtils then draws it and ImageEncoder writes it in FORMAT. The borrowed key is released
 * in a finally block, whether or not rendering succeeds.
 */
package com.obbelio.map.wms.out.struts;

import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.ImageEncoder;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetMap extends Action {

    private static final Log log = LogFactory.getLog(GetMap.class);

    @SuppressWarnings("unchecked")
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Upper-casing the names makes later lookups case-insensitive; if two names differ only in
        // case, whichever is enumerated last wins.
        Map<String, String> paramsMap = new HashMap<String, String>();
        for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames
                .hasMoreElements();) {
            String parameterName = parameterNames.nextElement();
            paramsMap.put(parameterName.toUpperCase(), request
                    .getParameter(parameterName));
        }

        String layers = paramsMap.get("LAYERS");
        String version = paramsMap.get("VERSION");
        if (version == null) {
            version = "1.1.1";
        }

        String userAgent = request.getHeader("user-agent");
        ResourceBundle bundle = ResourceBundle.getBundle("com.obbelio.map.wms.out.struts.map");
        String miProHackProp = bundle.getString("map.miPro.hack");
        boolean isMiProHack = miProHackProp == null ? false : miProHackProp.toLowerCase().equals("true");
        // The BBOX axes are swapped only when all three hold: VERSION is exactly 1.3.0, the user
        // agent ends with the checked executable name in any case, and the map.miPro.hack bundle
        // value is "true" in any case.
        boolean isMapInfoV13 = version.equals("1.3.0") && userAgent != null
                && userAgent.toLowerCase().endsWith("mapinfow.exe") && isMiProHack;

        String workspaceKey = layers;
        String width = paramsMap.get("WIDTH");
        String height = paramsMap.get("HEIGHT");
        String bboxString = paramsMap.get("BBOX");
        // With no BBOX the whole world is used; any given BBOX must split into at least four
        // comma-separated numbers.
        if (bboxString == null) {
            bboxString = "-180,-90,180,90";
        }
        String[] bbox = bboxString.split(",");
        MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry.get()
                .getMapInstanceKeyPools().get("wms");
        String mapInstanceKey = pool.getMapInstanceKey(workspaceKey);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            mapWrapper.setAttribute("preferredLocale", new Locale(request.getLocale().getLanguage()));
            mapWrapper.setAttribute("needZoomCorrection", Boolean.valueOf(false));
            // Numeric coordinates are set to the display coordinate system before setBounds, so
            // the BBOX values are read in that system.
            mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
            // WIDTH and HEIGHT must be numeric strings; a parse failure propagates after the
            // finally block releases the key.
            mapWrapper.getMapJ().setDeviceBounds(
                    new DoubleRect(0, 0, Double.parseDouble(width), Double
                            .parseDouble(height)));
            // If the display coordinate system's MapBasic string contains the letter "m" anywhere,
            // the swap is cancelled.
            if (mapWrapper.getMapJ().getDisplayCoordSys().toMapBasicString()
                    .indexOf("m") != -1) {
                isMapInfoV13 = false;
            }
            // For BBOX "10,20,30,40" with the swap, xmin=20, ymin=10, xmax=40 and ymax=30; without
            // it, xmin=10, ymin=20, xmax=30 and ymax=40.
            String ymin = isMapInfoV13 ? bbox[0] : bbox[1], xmin = isMapInfoV13 ? bbox[1]
                    : bbox[0], ymax = isMapInfoV13 ? bbox[2] : bbox[3], xmax = isMapInfoV13 ? bbox[3]
                    : bbox[2];
            log.debug("WMS BBOX:" + bboxString);
            log.debug("BBOX: " + xmin + ", " + ymin + ", " + xmax + ", " + ymax);
            // the bounds have to be set to the appropriate value here
            mapWrapper.getMapJ().setBounds(
                    new DoubleRect(Double.parseDouble(xmin), Double.parseDouble(ymin),
                            Double.parseDouble(xmax), Double.parseDouble(ymax)));
            // FORMAT is used three times: as the response content type, as the render format for
            // MapUtils, and as the encoder format.
            response.setContentType(paramsMap.get("FORMAT"));

            log.debug("bounds="+ mapWrapper.getMapJ().getBounds());
            BufferedImage i = MapUtils.getMapImage(mapWrapper, paramsMap
                    .get("FORMAT"), false);
            ImageEncoder encoder = new ImageEncoder(paramsMap.get("FORMAT"));
            encoder.encode(i, response.getOutputStream());

        } finally {
            pool.releaseMapInstanceKey(workspaceKey, mapInstanceKey);
        }
        return null;
    }

}
