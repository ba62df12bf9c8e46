/*
 * Runs a point selection on the map instance named by mapInstanceKey. The screen point x, y
 * becomes a SelectByPoint, which a SelectByCommand executes, optionally limited to one layer and a
 * maximum count, and the reply is the plain text OK. The work runs while holding the map wrapper's
 * monitor, so requests on the same map instance do not interleave.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.AbstractToolAction;
import com.obbelio.map.tools.browse.select.SelectByCommand;
import com.obbelio.map.tools.browse.select.SelectByPoint;
import com.zalberio.util.DoublePoint;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * SelectByPointToolAction
 */
public class SelectByPointToolAction extends AbstractToolAction implements ServerProtocolString {
  public String getParameterKey() {
    return "select";
  }

  @Override
  public ActionForward execute(MapParam mapParam, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String mapInsKey = request.getParameter("mapInstanceKey");
    String x1 = request.getParameter("x");
    String y1 = request.getParameter("y");
    String max = request.getParameter("maxSelection");
    MapWrapper mapWrapper = MapStore.getMapWrapper(mapInsKey, request.getSession());

    try {
      synchronized (mapWrapper) {
        SelectByPoint sp = new SelectByPoint();
        sp.setMapWrapper(mapWrapper);
        sp.setScreenPoint(new DoublePoint(Double.parseDouble(x1), Double.parseDouble(y1)));
        SelectByCommand sc = new SelectByCommand();

        // Only when pop is exactly "pop" is the selection restricted to layerID, which is also
        // stored in the session.
        if ("pop".equals(request.getParameter("pop"))) {
          String layerID = request.getParameter("layerID");
          sc.setLayerId(layerID);
          request.getSession().setAttribute("com.obbelio.map.tools.browse.selectedLayerID", layerID);
        }

        // An absent or empty maxSelection leaves the command's own setting. A non-numeric value
        // throws NumberFormatException, which is wrapped in MapException below.
        if (max != null && !max.isEmpty()) {
          sc.setMaxSelection(Integer.parseInt(max));
        }
        sc.setSelectBy(sp);
        sc.setMapWrapper(mapWrapper);
        // new Boolean(String) is true only for "true" in any case, so a missing shift parameter
        // passes false.
        sc.setContinueSelection(new Boolean(request.getParameter("shift")));

        sc.execute();
      }
      response.getOutputStream().print("OK");
    } catch (Exception e) {
      throw new MapException(mapWrapper.getWorkspace().getKey(), e);
    }

    // Returning null tells Struts the response is complete, because the OK text has already been
    // written.
    return null;
  }
}
