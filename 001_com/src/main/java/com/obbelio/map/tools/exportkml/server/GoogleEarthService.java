/*
 * Contract for the server side of Google Earth export: whether desktop export is enabled, how the
 * ground-overlay image URL is built, a hook run before that image is requested, and the download
 * file name.
 */
package com.obbelio.map.tools.exportkml.server;

import com.obbelio.map.server.MapWrapper;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionServlet;

public interface GoogleEarthService {
    public boolean isGoogleEarthDesktopEnabled(final String workspaceKey);

    public String getGroundOverlayUrl(final String baseUrl, final MapWrapper mapWrapper,
                                      final String workspaceKey, final String translucidity, final boolean transparent);

    public void beforeGroundOverlayRequest(final String workspaceKey, HttpServletRequest request, ActionServlet servlet);

    public String getFilename(final String mapInstanceKey);

}
