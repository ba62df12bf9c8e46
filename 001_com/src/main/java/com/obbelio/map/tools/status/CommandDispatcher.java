/*
 * Serves two HTTP commands against the map stored under the request's mapInstanceKey. One moves
 * the map to a requested zoom and center and notifies listeners. The other returns the current
 * zoom or a center coordinate as text, rounded to what one screen pixel can resolve. Each command
 * locks the MapWrapper while it uses its MapJ, sets the numeric coordinate system back to display
 * coordinates before releasing it, and then writes a plain text answer and closes the stream.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Use for setting initial zoom and center in Javascript. This fires the "zoom" property change and so
 * all listeners will be notified.
 * 
 */
public class CommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString {

  private static final Log log = LogFactory.getLog(CommandDispatcher.class);

  public CommandDispatcher() {
    super();
  }

  public void reset() {

  }

  public void processZoomToCommand() throws Exception {
    MapWrapper mapWrapper =
        MapStore.getMapWrapper(getRequest().getParameter("mapInstanceKey"), getRequest()
            .getSession());
    // Holding the wrapper's lock keeps the coordinate system switches and the move from
    // interleaving with the other command of this class on the same map.
    synchronized (mapWrapper) {
      Workspace workspace = mapWrapper.getWorkspace();
      Geoset geoset = workspace.getGeoset();
      MapJ mapJ = mapWrapper.getMapJ();

      if (geoset.getDisplayXYUnit().equalsIgnoreCase("m"))
        mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
      else
        mapJ.setNumericCoordSys(CoordSys.longLatDatumless);

      LinearUnit distanceUnit =
          UnitFactory.createLinearUnit(workspace.getGeoset().getDisplayDistanceUnit());
      mapJ.setDistanceUnits(distanceUnit);

      // This overrides the switch just above, so the old zoom, center and bounds are read in
      // display coordinates, the same system used for the new values that go to listeners.
      mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
      Double oldZoom = new Double(mapJ.getZoom());
      DoublePoint oldCenter = mapJ.getCenter();
      DoubleRect oldBounds = mapJ.getBounds();

      // The center parameters are read in this system: display coordinates when the XY unit is
      // "m", otherwise longitude/latitude.
      if (geoset.getDisplayXYUnit().equalsIgnoreCase("m"))
        mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
      else
        mapJ.setNumericCoordSys(CoordSys.longLatDatumless);

      // A missing or non-numeric zoom, centerX or centerY throws out of the method, so "ok" is
      // never written.
      double zoom = new Double(getRequest().getParameter("zoom")).doubleValue();
      double x = new Double(getRequest().getParameter("centerX")).doubleValue();
      double y = new Double(getRequest().getParameter("centerY")).doubleValue();

      mapJ.setZoomAndCenter(zoom, new DoublePoint(x, y));

      mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

      Double newZoom = new Double(mapJ.getZoom());
      DoublePoint newCenter = mapJ.getCenter();
      DoubleRect newBounds = mapJ.getBounds();
      mapWrapper.firePropertyChange("zoom", new Object[] {oldZoom, oldCenter,
          oldBounds}, new Object[] {newZoom, newCenter, newBounds});
    }
    getResponse().getOutputStream().print("ok");
    getResponse().getOutputStream().close();
  }

  public void processGetMeasureOfCommand() throws Exception {
    MapWrapper mapWrapper =
        MapStore.getMapWrapper(getRequest().getParameter("mapInstanceKey"), getRequest()
            .getSession());
    String measure;
    synchronized (mapWrapper) {
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset geoset = workspace.getGeoset();
    MapJ mapJ = mapWrapper.getMapJ();

    LinearUnit distanceUnit =
        UnitFactory.createLinearUnit(workspace.getGeoset().getDisplayDistanceUnit());
    mapJ.setDistanceUnits(distanceUnit);

    String unit = "°";
    if (geoset.getDisplayXYUnit().equalsIgnoreCase("m")) {
      unit = "m";
      log.debug("unit :" + unit);
    } else {
      mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
    }

    double coord = 0.0;
    double coordMin = 0.0;
    double coordMax = 0.0;
    int pixels = 0;

    // An unknown or missing name leaves coord, range and pixels at zero. The rounding then gets
    // 0/0 = NaN, the cast to int makes the exponent 0, and the answer is "0".
    if ("zoom".equals(getRequest().getParameter("name"))) {
      coord = mapJ.getZoom();
      coordMin = 0;
      coordMax = mapJ.getZoom();
      pixels = (int) mapJ.getDeviceBounds().width();

      unit = distanceUnit.getAbbreviation();
    } else if ("centerX".equals(getRequest().getParameter("name"))) {
      coord = mapJ.getCenter().x;
      coordMin = mapJ.getBounds().xmin;
      coordMax = mapJ.getBounds().xmax;
      pixels = (int) mapJ.getDeviceBounds().width();
    } else if ("centerY".equals(getRequest().getParameter("name"))) {
      coord = mapJ.getCenter().y;
      coordMin = mapJ.getBounds().ymin;
      coordMax = mapJ.getBounds().ymax;
      pixels = (int) mapJ.getDeviceBounds().height();
    }
    measure = rounbyByPixel(coord, coordMin, coordMax, pixels);
    mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
    }

    getResponse().getOutputStream()
        .print(measure);
    getResponse().getOutputStream().close();

  }

  /**
   * Cuts coord down to the power of ten nearest one pixel's span: dx is the range per pixel, and a
   * is log10(dx) truncated toward zero. For example, dx 0.001949 gives a = -2, so coord 2.34567
   * becomes 2.34. With dx 152, a = 2 and 12345 becomes 12300. The cast to long also truncates
   * toward zero, so negative coordinates move up toward zero.
   */
  String rounbyByPixel(double coord, double coordMin, double coordMax, int pixels) {
    double dx = (coordMax - coordMin) / (pixels);
    double a = (int) (Math.log(dx) / Math.log(10));
    // if dx = 0.001949 , a= -2
    double cx = ((long) (coord / Math.pow(10, a))) * Math.pow(10, a);
    BigDecimal bigDecimal = new BigDecimal(cx);
    // keep -a digits behind the dot when a is negative
    if (a < 0) {
      // setScale removes floating noise from the multiplication: 234 × 0.01 lands just off 2.34
      // but still prints "2.34".
      bigDecimal = bigDecimal.setScale(-(int) a, BigDecimal.ROUND_HALF_UP);
    } else {
      bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
    }

    return bigDecimal.toString();

  }

}
