/*
 * Renders the map into an image and writes it, encoded in the requested MIME type, straight to the
 * response output stream. The work runs while holding the MapWrapper's monitor, so two requests on
 * the same map render one after the other. Features for the image come from the session attribute
 * "features_" + token, which is removed once read.
 */
package com.obbelio.map.tools.saveas;

import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.ImageEncoder;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;

public class SaveAsFileStreamBuilder {
	

	private static final Log log = LogFactory.getLog(SaveAsFileStreamBuilder.class);
	
    public static byte[] getImageStream(MapWrapper mapWrapper, String token, String mimeType,  HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	
    	//Render one image at a time per map
    	synchronized (mapWrapper) {
    	    //Retrieve transparency parameter
            boolean transparent = "true".equals(request.getParameter("transparent"));
            String sMaptype  = request.getParameter("maptype");
            if(sMaptype == null) { sMaptype = ""; }
            String sBasemap = request.getParameter("basemap");
            if(sBasemap == null) { sBasemap = ""; }
            
            // The parameter is parsed as a double and floored, so "37.8" gives 37 and the map is
            // drawn with opacity 100 - 37 = 63. A non-numeric value is logged and 50 is kept.
            Integer transparency = 50; // Default 50%
            if(request.getParameter("transparency") != null) {
             try {
              transparency = (int) Math.floor(new Double(request.getParameter("transparency")));
             } catch(NumberFormatException e) {
              log.error("The transparency value is incorrect, falling back to default value (50)", e);
             }
            }
            JSONArray array = null;
            int calls = 0;
            // Reads the attribute at most 50 times with no pause, stopping at the first non-null
            // value. The array can still be null when rendering starts.
            while(array == null && calls < 50) {
             array = (JSONArray) request.getSession().getAttribute("features_" + token);
             calls++;
            }
            request.getSession().removeAttribute("features_" + token);
            // Construct a BufferedImage
            BufferedImage image = MapUtils.getMapImage(transparent, Integer.valueOf(100 - transparency.intValue()), mapWrapper, sMaptype, mimeType, true, sBasemap, array);
            // Written in the MIME type asked (ImageEncoder falls back to GIF where no writer can encode it).
            new ImageEncoder(mimeType).encode(image, response.getOutputStream());
    	}
	    // Null is returned in every case; the image reaches the client only through the response
	    // stream.
	    return null;
    }
}
