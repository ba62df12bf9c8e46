/*
 * Runs a radius selection around a clicked screen point, then answers with a map refresh script.
 * process fills a SelectByRadius with the centre point and then either a second screen point or a
 * typed radius plus layer. It wraps that in a SelectByCommand with the shift flag and executes it
 * against the request's MapWrapper.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.obbelio.map.tools.browse.select.SelectByCommand;
import com.obbelio.map.tools.browse.select.SelectByRadius;
import com.zalberio.util.DoublePoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class SelectByRadiusToolAction extends MapAction {

    private static final Log log = LogFactory.getLog(SelectByRadiusToolAction.class);

    /**
     * Reports selectByRectangle as this action's parameter key, the same value the polygon action
     * reports.
     */
    public String getParameterKey() {
        return "selectByRectangle";
    }

    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response,
            MapWrapper mapWrapper) throws IOException, ServletException {
        SelectByCommand cmd = new SelectByCommand();
        SelectByRadius selectBy = new SelectByRadius();

        String mode = request.getParameter("mode");

        // initialX and initialY give the centre in screen coordinates and must be numeric;
        // Double.parseDouble throws on null or non-numeric text.
        double initialX = Double.parseDouble(request.getParameter("initialX"));
        double initialY = Double.parseDouble(request.getParameter("initialY"));

        selectBy.setMapWrapper(mapWrapper);
        cmd.setMapWrapper(mapWrapper);
        selectBy.setScreenPoint1(new DoublePoint(initialX, initialY));

        // The radius parameter chooses the path, and it must be present because equals is called
        // on it. The text null means the circle was dragged, so endX and endY give a second screen
        // point. A number such as 250 becomes the radius and limits the command to layerID, which
        // is also stored in the session. An empty string leaves only the centre point set.
        String sRadius = request.getParameter("radius");
        if (sRadius.equals("null")) {
            double endX = Double.parseDouble(request.getParameter("endX"));
            double endY = Double.parseDouble(request.getParameter("endY"));
            selectBy.setScreenPoint2(new DoublePoint(endX, endY));
        } else if (!sRadius.equals("")) {
            double radius = Double.parseDouble(sRadius);

            String layerID = request.getParameter("layerID");
            selectBy.setRadius(radius);
            cmd.setLayerId(layerID);

            request.getSession().setAttribute("com.obbelio.map.tools.browse.selectedLayerID", layerID);
        }

        // shift must be present; true tells the command to continue the existing selection.
        if (request.getParameter("shift").equals("true")) {
            cmd.setContinueSelection(true);
        }

        cmd.setSelectBy(selectBy);

        // Failures are only logged; the refresh script is returned either way.
        try {
            cmd.execute();
        } catch (Exception e) {
            log.error("", e);
        }

        return "if(parent.remoteScriptQueue.length==0){parent.toolbars.refreshMap()}";
    }

}
