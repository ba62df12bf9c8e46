/*
 * Supplies Google Earth export helpers for a map workspace: a ground overlay request URL escaped
 * for embedding in XML, and a download filename. getFilename looks up the map wrapper by instance
 * key in MapStore. It uses the workspace title when that title is a valid filename, and otherwise
 * the last segment of the workspace path. isGoogleEarthDesktopEnabled always throws
 * UnsupportedOperationException, and the pre-request hook does nothing.
 */
package com.obbelio.map.tools.exportkml.server;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionServlet;

public class GoogleEarthServiceImpl implements GoogleEarthService {

    public boolean isGoogleEarthDesktopEnabled(final String workspaceKey) {
         throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The workspace key is taken from mapWrapper, and the flag fills both forceTranslucidity and
     * transparent. Separators are written as "&amp;", the XML escape of "&", so the URL reads
     * correctly once embedded in XML.
     */
    public String getGroundOverlayUrl(final String baseUrl, final MapWrapper mapWrapper, final String workspaceKey, final String translucidity, final boolean transparent) {
        return baseUrl + "/ui/base/pub/GetGroundOverlayGEDesktop.do?workspaceKey=" + mapWrapper.getWorkspace().getKey()
                     + "&amp;count=0&amp;forceTranslucidity=" + transparent + "&amp;transparent=" + transparent
                     + "&amp;serverSideTranslucidity=false" + "&amp;translucidity=" + translucidity;
    }

    public void beforeGroundOverlayRequest(final String workspaceKey, HttpServletRequest request, ActionServlet servlet) {
    }

    public String getFilename(final String mapInstanceKey) {
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        // The title may not contain < > : " / \ | ? * or control characters 0x00-0x1F, and its
        // last character also may not be a space or a dot. At least one character is required, so
        // an empty title or "Roads." falls back to the path.
        Matcher m = Pattern.compile("^[^<>:\"/\\\\|?*\\x00-\\x1F]*[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]$").matcher(mapWrapper.getWorkspace().getTitle());
        if (m.matches()) {
            return mapWrapper.getWorkspace().getTitle();
        } else {
            // File.getName keeps only the last path segment, e.g. "/maps/roads.gst" gives
            // "roads.gst".
            return new File(mapWrapper.getWorkspace().getPath()).getName();
        }
    }
}
