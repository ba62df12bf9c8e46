/*
 * Supplies the tool's editor page to the design UI and names the two mode values. It takes no
 * action on requests.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZoomAndCenterMapToolCustomizer extends MapToolCustomizer
{
    /**
     * "classic" is also the default that ZoomAndCenterComponentMapToolInfo.checkConfig writes into
     * the workspace.
     */
    public static final String MODE_CLASSIC = "classic";
    public static final String MODE_EMBED = "embed";
    public ZoomAndCenterMapToolCustomizer()
    {
        super();
    }

    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // nothing to process for this tool
    }

    public String getJSPEditor()
    {
        return "ui/base/edit/design/tools/zoomandcenter/ZoomAndCenterService.jsp";
    }
}
