/*
 * Builds a JavaScript snippet that pushes the map's current center, zoom, unit and labels into a
 * client-side zoomAndCenterTool object. Under the wrapper's lock, it switches the shared MapJ's
 * numeric system to metres or long/lat from the display XY unit. It rounds zoom and center to
 * pixel precision with rounbyByPixel, then restores the display system. The script text is the
 * result of process.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ZoomAndCenterUpdateAction extends MapAction
{
    private static final Log log = LogFactory.getLog(ZoomAndCenterUpdateAction.class);

    public ZoomAndCenterUpdateAction()
    {
        super();
    }

    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, MapWrapper mapWrapper) throws IOException, ServletException
    {
        // The whole computation, including the restore of the display system, runs under the
        // wrapper's lock, like the other classes in this package.
        synchronized(mapWrapper)
        {
            StringBuffer oStringBuffer = new StringBuffer();
            try
            {
                String displayDistanceUnit = mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit();
                LinearUnit distanceUnit = UnitFactory.createLinearUnit(displayDistanceUnit);
                MapJ mapJ = mapWrapper.getMapJ();
                mapJ.setDistanceUnits(distanceUnit);
                String centerX = "";
                String centerY = "";
                String zoom = "";
                // A null preferredLocale makes getBundle throw NullPointerException. The catch
                // then returns an empty script.
                ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.status.LocaleStrings", (Locale)request.getSession().getAttribute("preferredLocale"));
                String labelCenterX = rb.getString("zoomandcenter.labelcenterx");
                String labelCenterY = rb.getString("zoomandcenter.labelcentery");
                String labelZoom = rb.getString("zoomandcenter.labelzoom");
                // The metre labels are the defaults. They are replaced by degree labels only when
                // the numbers below are long/lat.
                if ( mapWrapper.getWorkspace().getGeoset().getDisplayXYUnit().equalsIgnoreCase("m") )
                {
                    mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
                }
                else
                {
                    mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
                    labelCenterX = rb.getString("zoomandcenter.labelcenterxdegree");
                    labelCenterY = rb.getString("zoomandcenter.labelcenterydegree");
                }
                double coord = 0;
                double coordMin = 0;
                double coordMax = 0;
                int pixels = 0;
                coord = mapJ.getZoom();
                coordMin = 0;
                coordMax = mapJ.getZoom();
                pixels = (int)mapJ.getDeviceBounds().width();
                // The zoom span is 0 to the zoom itself. For example, zoom 12000 over 600 pixels
                // gives dx 20 and exponent 1, so the result is "12000".
                zoom = rounbyByPixel(coord, coordMin, coordMax, pixels);

                coord = mapJ.getCenter().x;
                coordMin = mapJ.getBounds().xmin;
                coordMax = mapJ.getBounds().xmax;
                pixels = (int)mapJ.getDeviceBounds().width();
                // Bounds and center are read after the switch above, so span and value share one
                // unit.
                centerX = rounbyByPixel(coord, coordMin, coordMax, pixels);

                coord = mapJ.getCenter().y;
                coordMin = mapJ.getBounds().ymin;
                coordMax = mapJ.getBounds().ymax;
                pixels = (int)mapJ.getDeviceBounds().height();
                centerY = rounbyByPixel(coord, coordMin, coordMax, pixels);

                // Targets the tool object in the parent frame unless document.layers exists, in
                // which case it uses the current window's.
                oStringBuffer.append("if(!document.layers) temp=parent.zoomAndCenterTool;else temp=zoomAndCenterTool;");
                // The rounded numbers go in as bare JavaScript numeric literals. The unit and
                // labels below are placed inside single quotes.
                oStringBuffer.append("temp.centerX=" + centerX + ";");
                oStringBuffer.append("temp.centerY=" + centerY + ";");
                oStringBuffer.append("temp.zoom=" + zoom + ";");
                oStringBuffer.append("temp.zoomUnit='" + displayDistanceUnit + "';");
                oStringBuffer.append("temp.labelCenterX='" + labelCenterX + "';");
                oStringBuffer.append("temp.labelCenterY='" + labelCenterY + "';");
                oStringBuffer.append("temp.labelZoom='" + labelZoom + "';");

                // The display is refreshed only on the branch that used the parent frame's object.
                oStringBuffer.append("if(!document.layers)temp.refreshDisplay();");
                // Restores the display system before the lock is released.
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
            }
            catch ( Exception e )
            {
                log.error(e);
            }
            return (oStringBuffer.toString());
        }//end synchronized(mapWrapper)
    }

    /**
     * we round the measures according to the number of pixels of the displayed map.
     * It is necessary because we can zoom more deeply than the map precision.
     * To round the value we compute the length per pixel of the actual displayed map:
     * dx=(coordMax-coordMin)/pixels
     * then we compute the power of ten n, truncated toward zero:
     * n=(int)log10(dx)
     * finally, the rounded value is:
     * rx=(long)(coord/pow(10,n))*pow(10,n)
     * @param	coord	double
     * @param	coordMin	double
     * @param	coordMax	double
     * @param	pixels	int
     * @return	String
     */
    String rounbyByPixel(double coord, double coordMin, double coordMax, int pixels)
    {
        // With pixels 0, dx is infinite and the exponent saturates at Integer.MAX_VALUE. cx
        // becomes NaN, and new BigDecimal throws NumberFormatException, which process catches as a
        // failure.
        double dx = (coordMax - coordMin) / pixels;//length per pixel
        double exponent = (int)(Math.log(dx) / Math.log(10));
        double cx = ((long)(coord / Math.pow(10, exponent))) * Math.pow(10, exponent);
        // The double is taken at its exact binary value. The setScale below trims noise, so 4567 *
        // 0.01 prints as 45.67.
        BigDecimal bigDecimal = new BigDecimal(cx);
        if ( exponent < 0 )
        {
            bigDecimal = bigDecimal.setScale((int)(-exponent), BigDecimal.ROUND_HALF_UP);
        }
        else
        {
            bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        return bigDecimal.toString();
    }
}
