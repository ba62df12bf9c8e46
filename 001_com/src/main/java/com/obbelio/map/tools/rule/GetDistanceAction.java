/*
 * Measures the client's drawn ruler line and returns JavaScript that fills a distance panel with
 * the last segment's length and the total length. The points arrive as screen pixel pairs. The
 * geoset's display unit is set on the MapJ, each pair is turned into map coordinates and measured
 * as a spherical distance, and the results are rounded to the precision of one pixel. Labels come
 * from a locale-specific resource bundle, and any exception leaves the script cut short or empty.
 */
package com.obbelio.map.tools.rule;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class GetDistanceAction extends MapAction  {

	private static final Log log = LogFactory.getLog(GetDistanceAction.class);
	
	
	@Override
	public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					   HttpServletResponse response, MapWrapper mapWrapper) 
	throws IOException, ServletException {
		
		StringBuffer script=new StringBuffer();
		try {
			log.debug("------ GetDistanceAction");
			
			String displayDiscanteUnit=mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit();
			LinearUnit linearUnit=UnitFactory.createLinearUnit(displayDiscanteUnit);
			MapJ mapJ = mapWrapper.getMapJ();
			// Setting the distance units first means that sphericalDistance below returns values
			// in the geoset's display unit.
			mapJ.setDistanceUnits(linearUnit);
			
    		String pointsTemp = request.getParameter("points");
   	        StringTokenizer st = new StringTokenizer(pointsTemp, ",");
   	        int pts=st.countTokens()/2;
   	        DoublePoint[] dpoints = new DoublePoint[pts];
   	        int i=0;
			double totalDistance = 0;
			double distance = 0;
			// With fewer than two points, both distances stay 0 and the panel shows zeros.
			if(pts>=2) {
   	        while (st.hasMoreTokens()) {
   	        	dpoints[i] = new DoublePoint(Double.valueOf(st.nextToken()).doubleValue(),
   	        						   Double.valueOf(st.nextToken()).doubleValue());
   	        		// The total adds up each consecutive segment, so for points A,B,C it is AB
   	        		// plus BC.
   	        		if(i!=0) 
   	        			totalDistance+=getDistance(mapJ,dpoints[i-1],dpoints[i]);
   	        	i++;
   	        }
				// The "distance" line shows only the most recently drawn segment, between the last
				// two points.
				distance = getDistance(mapJ,dpoints[dpoints.length-2],dpoints[dpoints.length-1]);
			}
        			
			DecimalFormat df = null;
			String dist = "";
			String totDist ="";
			double coordMin = 0;
			// The span from 0 to the map zoom, divided by the device width in pixels, gives the
			// map distance covered by one pixel, which sets how many decimals are shown.
			double coordMax = mapJ.getZoom();
			int pixels = (int)mapJ.getDeviceBounds().width();

			String unit = linearUnit.getAbbreviation();
			
			dist = rounbyByPixel(distance,coordMin,coordMax,pixels);

			totDist = rounbyByPixel(totalDistance,coordMin,coordMax,pixels);
			
            Locale locale = SetLocaleTag.processLocale(request);
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.rule.client.rule", locale);

			
			script.append("str = '<table cellpadding=\"0\" cellspacing=\"0\" border=0>';");
			script.append("str += '<tr><td nowrap align=right style=\"font-family: Verdana;font-size: 10px\">';");
			script.append("str += '"+rb.getString("rule.dynlayer.distanceLayer.distance")+" : </td>';");
			script.append("str += '<td nowrap style=\"font-family: Verdana;font-size: 10px\">"+dist+" "+unit+"</td></tr>';");
			script.append("str += '<tr><td nowrap align=right style=\"font-family: Verdana;font-size: 10px\">"+rb.getString("rule.dynlayer.distanceLayer.total")+" : </td>';");
			script.append("str += '<td nowrap style=\"font-family: Verdana;font-size: 10px\">"+totDist+" "+unit+"</td></tr>';");
			script.append("str += '</table>';");
			script.append("parent.distanceLayer.setHTML(str);");
			script.append("if(!document.layers)parent.distanceLayer.setSize(parent.distanceLayer.getContentWidth(),parent.distanceLayer.getContentHeight())");

		} catch(Exception e) {
			// The error is only logged, so the client receives whatever script was built before
			// the failure.
			log.error(e);
		}
		return script.toString();
	}
	
	/**
	 * Spherical distance between two screen points, in the map's distance units.
	 */
	private double getDistance(MapJ mapJ, DoublePoint point1, DoublePoint point2) {
		// If the screen transform or the distance call fails, 0 is returned, and that segment adds
		// nothing to the total.
		double distance=0;
		try {
			distance= mapJ.sphericalDistance(
									mapJ.transformScreenToNumeric(point1),
									mapJ.transformScreenToNumeric(point2)
												  );
		} catch(Exception e) {
			log.error(e);
		}
		return distance;
	}
	
	/**
	 * Arrondit une valeur en fonction de son nombre de pixels
	 * @param coord Coordonnée à arrondir
	 * @param coordMin Extremum minimum
	 * @param coordMax Extremum maximum
	 * @param pixels Nombre de pixels (longueur de l'axe suivant lequel nous observons)
	 * @return	Valeur arrondie
	 */
	String rounbyByPixel(double coord,double coordMin,double coordMax,int pixels) {       
    	// dx is the map distance covered by one pixel.
    	double dx = (coordMax-coordMin)/pixels;
		// The cast truncates toward zero rather than flooring. For dx 0.02, log10 is -1.699, which
		// gives -1, and for dx 2 it gives 0.
		double exponent = (int)(Math.log(dx) / Math.log(10.0));
		// This drops digits below 10^exponent. With exponent -1 and coord 3.456: 34 × 0.1 gives
		// 3.4000000000000004.
		double cx = (long)(coord / Math.pow(10,exponent)) * Math.pow(10,exponent);
	        
		BigDecimal bigDecimal = new BigDecimal(cx);
		// A negative exponent keeps that many decimals, so the example prints "3.4". Otherwise the
		// scale is 0, so 123.7 with exponent 0 prints "123".
		if(exponent < 0)
	        bigDecimal = bigDecimal.setScale((int)-exponent, BigDecimal.ROUND_HALF_UP) ;
		else   
	        bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);        
	        	        
		return bigDecimal.toString();
	}
}
