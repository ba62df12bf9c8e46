/*
 * Runs a polygon selection on the map from screen coordinates posted by the client, then answers
 * with a script that refreshes the map. process turns the points parameter into screen points for
 * a SelectByRegion and wraps it in a SelectByCommand, together with the optional target layer and
 * the shift flag. It then executes the command against the request's MapWrapper.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.obbelio.map.tools.browse.select.SelectByCommand;
import com.obbelio.map.tools.browse.select.SelectByRegion;
import com.zalberio.util.DoublePoint;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class SelectByPolygonToolAction extends MapAction {

    private static final Log log = LogFactory.getLog(SelectByPolygonToolAction.class);

    /**
     * Reports selectByRectangle as this action's parameter key.
     */
    public String getParameterKey() {
        return "selectByRectangle";
    }

    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response,
            MapWrapper mapWrapper) throws IOException, ServletException {
        String pointsTemp;

        pointsTemp = request.getParameter("points");
        int pts = 0;
        // points is a flat comma-separated list x1,y1,x2,y2,... For example, 10,20,30,40,50,60
        // yields six tokens and three points. The token count must be even, because each loop pass
        // reads two tokens and the array holds count/2 entries.
        StringTokenizer st = new StringTokenizer(pointsTemp, ",");
        pts = st.countTokens() / 2;
        int i = 0;
        DoublePoint[] dblPts = new DoublePoint[pts];
        while (st.hasMoreTokens()) {
            dblPts[i] = new DoublePoint(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
            i++;
        }
        SelectByCommand cmd = new SelectByCommand();
        SelectByRegion selectBy = new SelectByRegion();
        selectBy.setMapWrapper(mapWrapper);
        selectBy.setScreenPoints(dblPts);
        cmd.setMapWrapper(mapWrapper);

        // pop and shift must both be sent, since equals is called on the raw parameter values.
        // When pop equals pop, the command is limited to the posted layer ID, and that ID is also
        // stored in the session.
        if (request.getParameter("pop").equals("pop")) {
            String layerID = request.getParameter("layerID");
            cmd.setLayerId(layerID);

            request.getSession().setAttribute("com.obbelio.map.tools.browse.selectedLayerID", layerID);
        }

        // With shift=true the command is told to continue the existing selection.
        if (request.getParameter("shift").equals("true")) {
            cmd.setContinueSelection(true);
        }

        cmd.setSelectBy(selectBy);

        // A failed selection is only logged; the client still gets the refresh script.
        try {
            cmd.execute();
        } catch (Exception e) {
            log.error("", e);
        }

        // The returned JavaScript refreshes the parent frame's map only when its remote script
        // queue is empty.
        return "if(parent.remoteScriptQueue.length==0){parent.toolbars.refreshMap()}";

    }
}
