/*
 * Renders the session's map at the fixed print size from the "map.print.size" setting and writes
 * the image to the response, then puts the previous device bounds back. Only the device bounds are
 * changed temporarily, and the restore runs in a finally block so it also happens when rendering
 * fails; the action then returns the "success" forward.
 */
package com.obbelio.map.tools.nav.server;

import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.navigator.wsnav.ConfigUtils;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class printMapResizeAction extends Action {
    private static final Log log = LogFactory.getLog(printMapResizeAction.class);
    private static final String SUCCESS = "success";

    /**
     * {@inheritDoc}
     */
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        String mapInstanceKey = request.getParameter("mapInstanceKey");
        // The map is looked up in the caller's HTTP session by its instance key; the current
        // device bounds are saved before any change.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
        // save bounds
        DoubleRect backupBounds = mapWrapper.getMapJ().getDeviceBounds();


        // Everything after the backup runs inside try so the finally below always restores the
        // device bounds.
        try {

            // The setting is split on 'x', so "1024x768" gives width 1024 and height 768; a value
            // without an 'x' throws ArrayIndexOutOfBoundsException.
            int width = Integer.parseInt(ConfigUtils.get("map.print.size").split("[x]")[0]);
            int height = Integer.parseInt(ConfigUtils.get("map.print.size").split("[x]")[1]);

            // resize map
            mapWrapper.getMapJ().setDeviceBounds(new DoubleRect(0, 0, width, height));

            // Unlike the dispatcher there is no "format" request override: the workspace property
            // is used, then the global "raster.format" setting.
            String mimeType = mapWrapper.getWorkspace().getProperty("output.image.mime.type");
            if (mimeType == null) {
                mimeType = Tools.getString("raster.format");
            }

            // Rendered with no renderer URL.
            DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(mapInstanceKey, mapWrapper, mimeType, null, request);
            MapCommandController.getMapController().execute(cmd);

            response.setContentType(mimeType);
            OutputStream os = response.getOutputStream();
            // If the render produced no image, the response has only its content type.
            if (cmd.getImageStream() != null) {
                try {
                    os.write(cmd.getImageStream());
                } catch (IOException e) {
                    log.error(e);
                } finally {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }
        } finally {
            // reset bounds
            mapWrapper.getMapJ().setDeviceBounds(backupBounds);
        }


        // Returned after the image has been written and the response stream closed.
        return mapping.findForward(SUCCESS);
    }
}
