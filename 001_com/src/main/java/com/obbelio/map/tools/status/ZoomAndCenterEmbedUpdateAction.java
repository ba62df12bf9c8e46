/*
 * Answers an asynchronous request with an XML document holding the current center and zoom of one
 * map instance. The map is found in MapStore by mapInstanceKey. Under the wrapper's lock, the
 * numeric coordinate system is switched to metres or long/lat to match the workspace's display XY
 * unit. The values are rounded to pixel precision with rounbyByPixel, and the display system is
 * restored. Labels come from the locale bundle and the CSS URL from workspace properties. The XML
 * is written directly to the response and the action returns null.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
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
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ZoomAndCenterEmbedUpdateAction extends Action
{
    private static final Log log = LogFactory.getLog(ZoomAndCenterEmbedUpdateAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String mapInstanceKey = request.getParameter("mapInstanceKey");
        // If no wrapper is found, the first use inside the try throws. That ends with only a log
        // entry and no response body.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        try
        {
            String displayDistanceUnit = mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit();
            LinearUnit distanceUnit = UnitFactory.createLinearUnit(displayDistanceUnit);
            MapJ mapJ = mapWrapper.getMapJ();
            // The lock spans the whole switch-and-restore of the shared MapJ's numeric coordinate
            // system. Other code that synchronizes on the same wrapper, as the other classes here
            // do, never sees the temporary system.
            synchronized ( mapWrapper )
            {
            mapJ.setDistanceUnits(distanceUnit);
            String centerX = "";
            String centerY = "";
            String zoom = "";
            String coordsysUnit = "";
            String labelX = "";
            String labelY = "";
            // A session without preferredLocale makes getBundle throw NullPointerException, which
            // the catch below only logs.
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.status.LocaleStrings", (Locale)request.getSession().getAttribute("preferredLocale"));

            // Metre display keeps the display system and metre labels. Any other unit switches to
            // long/lat with degree labels, so centerX and centerY below come out in degrees.
            if ( mapWrapper.getWorkspace().getGeoset().getDisplayXYUnit().equalsIgnoreCase("m") )
            {
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
                labelX = rb.getString("zoomandcenter.labelcenterx");
                labelY = rb.getString("zoomandcenter.labelcentery");
                coordsysUnit = rb.getString("zoomandcenter.coordsys.meters");
            }
            else
            {
                mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
                labelX = rb.getString("zoomandcenter.labelcenterxdegree");
                labelY = rb.getString("zoomandcenter.labelcenterydegree");
                coordsysUnit = rb.getString("zoomandcenter.coordsys.degrees");
            }
            double coord = 0;
            double coordMin = 0;
            double coordMax = 0;
            int pixels = 0;
            coord = mapJ.getZoom();
            coordMin = 0;
            coordMax = mapJ.getZoom();
            pixels = (int)mapJ.getDeviceBounds().width();
            // For zoom the span is 0 to the zoom itself, so precision is the zoom width per pixel.
            // For example, 3.5 over 700 pixels gives dx 0.005 and exponent -2, so the result is
            // "3.50".
            zoom = rounbyByPixel(coord, coordMin, coordMax, pixels);

            // The center and bounds are read in the numeric system chosen above, so the rounding
            // span matches the reported units.
            coord = mapJ.getCenter().x;
            coordMin = mapJ.getBounds().xmin;
            coordMax = mapJ.getBounds().xmax;
            pixels = (int)mapJ.getDeviceBounds().width();
            centerX = rounbyByPixel(coord, coordMin, coordMax, pixels);

            coord = mapJ.getCenter().y;
            coordMin = mapJ.getBounds().ymin;
            coordMax = mapJ.getBounds().ymax;
            // The Y axis uses the device height, where X used the width.
            pixels = (int)mapJ.getDeviceBounds().height();
            centerY = rounbyByPixel(coord, coordMin, coordMax, pixels);
            // Restores the display system before the lock is released, so later users of the
            // shared MapJ work in display units.
            mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

            ZoomAndCenterComponentMapToolInfo oZoomAndcenterMapToolInfo = new ZoomAndCenterComponentMapToolInfo();
            String name = oZoomAndcenterMapToolInfo.getClass().getName();
            // A missing property gives null, which escapeXml passes through. StringBuilder then
            // appends it as the text "null".
            String cssURL = mapWrapper.getWorkspace().getProperty("tool." + name + ".cssURL");
            // Only cssURL goes through escapeXml. The labels, numbers and unit are appended as
            // they are.
            String output = new StringBuilder().append("<response>")
                            .append("<cssURL>").append(escapeXml(cssURL)).append("</cssURL>")
                            .append("<labelX>").append(labelX).append("</labelX>")
                            .append("<labelY>").append(labelY).append("</labelY>")
                            .append("<centerX>").append(centerX).append("</centerX>")
                            .append("<centerY>").append(centerY).append("</centerY>")
                            .append("<coordsysUnit>").append(coordsysUnit).append("</coordsysUnit>")
                            .append("<labelZoom>").append(rb.getString("zoomandcenter.labelzoom")).append("</labelZoom>")
                            .append("<zoom>").append(zoom).append("</zoom>")
                            .append("<zoomUnit>").append(displayDistanceUnit).append("</zoomUnit>")
                            .append("</response>")
                            .toString();
            response.setContentType("text/xml");
            // println appends a line separator after the closing tag.
            response.getOutputStream().println(output);
            }
        }
        catch ( Exception e )
        {
            log.error(e);
        }
        // Returning null tells Struts the response has already been written, so no forward
        // follows.
        return null;
    }

    /**
     * Replaces the five XML special characters with entities, so "a<b&c" becomes "a&lt;b&amp;c".
     * Null is returned unchanged.
     */
    private static String escapeXml(String value)
    {
        if ( value == null )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt(i);
            switch ( c )
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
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
        // Example: bounds 0 to 1 over 500 pixels give dx 0.002, log10 -2.7 truncated to -2. So
        // 45.6789 becomes 45.67, and -45.6789 becomes -45.67 because the long cast truncates toward
        // zero.
        double dx = (coordMax - coordMin) / pixels;//length per pixel
        // With pixels 0, dx is infinite and the int cast saturates at Integer.MAX_VALUE. cx then
        // becomes NaN, and the BigDecimal constructor throws NumberFormatException.
        double exponent = (int)(Math.log(dx) / Math.log(10));
        double cx = ((long)(coord / Math.pow(10, exponent))) * Math.pow(10, exponent);
        // The double constructor keeps the exact binary value, such as 4567 * 0.01. setScale with
        // HALF_UP trims that noise back to 45.67.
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
