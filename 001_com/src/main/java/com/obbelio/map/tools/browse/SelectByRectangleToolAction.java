/*
 * Runs a rectangle selection for one request. execute reads two corner points and looks up the
 * session's map wrapper by mapInstanceKey. While holding that wrapper's lock, it builds a
 * four-corner SelectByRegion and executes it through a SelectByCommand. On success the response
 * body is the text OK. Any failure is logged and rethrown as a MapException carrying the workspace
 * key.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.AbstractToolAction;
import com.obbelio.map.tools.browse.select.SelectByCommand;
import com.obbelio.map.tools.browse.select.SelectByRegion;
import com.zalberio.util.DoublePoint;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

public class SelectByRectangleToolAction extends AbstractToolAction {

    private static final Log log = LogFactory.getLog(SelectByRectangleToolAction.class);

    public String getParameterKey() {
        return "selectByRectangle";
    }

    public ActionForward execute(MapParam mapParam, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mapInstanceKey = request.getParameter("mapInstanceKey");

        // Screen pixel coordinates of two opposite corners of the selection rectangle
        double x1 = Double.parseDouble(request.getParameter("initialX"));
        double y1 = Double.parseDouble(request.getParameter("initialY"));
        double x2 = Double.parseDouble(request.getParameter("lastX"));
        double y2 = Double.parseDouble(request.getParameter("lastY"));

        // The wrapper comes from the session-scoped map store, so the selection applies to that
        // session's map instance.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
        try {
            // Synchronizing on the wrapper serializes this selection with any other code that
            // locks the same wrapper.
            synchronized (mapWrapper) {

                // Build an array of points for each corner
                SelectByRegion sbr = new SelectByRegion();

                // Corners run (x1,y1),(x2,y1),(x2,y2),(x1,y2) around the edge; a drag from (10,20)
                // to (50,80) gives (10,20),(50,20),(50,80),(10,80), and the same ring results
                // whichever way the drag went.
                sbr.setScreenPoints(new DoublePoint[] { new DoublePoint(x1, y1), new DoublePoint(x2, y1), new DoublePoint(x2, y2),
                        new DoublePoint(x1, y2) });

                sbr.setMapWrapper(mapWrapper);

                SelectByCommand sc = new SelectByCommand();

                // When pop is "pop", the layerID parameter goes to the command and into the
                // session under selectedLayerID; pop must be present, as equals is called on it
                // directly.
                if (request.getParameter("pop").equals("pop")) {
                    String layerID = request.getParameter("layerID");
                    sc.setLayerId(layerID);
                    request.getSession().setAttribute("com.obbelio.map.tools.browse.selectedLayerID", layerID);
                }

                sc.setSelectBy(sbr);
                sc.setMapWrapper(mapWrapper);
                // new Boolean(String) is true only for "true" ignoring case, so a missing or other
                // shift value leaves continued selection off.
                sc.setContinueSelection(new Boolean(request.getParameter("shift")));
                sc.execute();
            }
            // The plain text OK is the whole reply, and returning null means no forward follows
            // it.
            response.getOutputStream().print("OK");
            return null;
        } catch (Throwable e) {
            log.error("", e);
            // Every Throwable, Errors included, is logged and then wrapped in MapException with
            // the workspace key, so the caller sees the failure instead of OK.
            throw new MapException(mapWrapper.getWorkspace().getKey(), e);
        }
    }

}
