/*
 * Recenters and zooms the session's map to a given point and zoom width, then writes the new map
 * bounds back as a small object literal. execute parses the request parameters and calls zoomMap.
 * zoomMap temporarily sets the map's distance units and numeric coordinate system, applies
 * setZoomAndCenter, and restores both settings in a finally block before reading the bounds. Any
 * failure reaches the caller as a ServletException that carries only the message. The class also
 * holds private helpers that add or remove a point annotation tagged with a fixed key value.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetZoomAndCenterAction extends Action implements ServerProtocolString {

	private static final Log log = LogFactory.getLog(SetZoomAndCenterAction.class);

	/**
	 * This is the shared primary key value given to annotations made by addAnnotation, and
	 * removeAnnotation looks for this value to pick the feature to delete.
	 */
	private static final double ANNOTATION_PRIMARYKEY = 154795.00;

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		double zoom;
		String sZoomIn = request.getParameter("zoom");
		double longitude;
		double latitude;
		String unitMeasure = request.getParameter("unitMeasure");

		String mapInstanceKey = request.getParameter("mapInstanceKey");

		MapWrapper mapWrapper = null;
		try {
			mapWrapper =  MapStore.getMapWrapper(mapInstanceKey, request.getSession());
			// A missing zoom, longitude or latitude makes Double.valueOf throw, which becomes the
			// ServletException below.
			zoom = Double.valueOf(request.getParameter("zoom")).doubleValue();
			toMapJDistance(sZoomIn,unitMeasure,mapWrapper);
			longitude = Double.valueOf(request.getParameter("longitude")).doubleValue();
			latitude = Double.valueOf(request.getParameter("latitude")).doubleValue();

			DoubleRect bounds = zoomMap(mapWrapper, zoom, longitude,latitude, unitMeasure);

			// For example the client receives {bounds: {xmin: 1.0,ymin: 2.0,xmax: 3.0,ymax: 4.0}},
			// in the map's numeric coordinate system as restored by zoomMap.
			String result = "{bounds: {xmin: " + bounds.xmin + "," +
            						"ymin: " + bounds.ymin + "," +
                    			    "xmax: " + bounds.xmax + "," +
                               		"ymax: " + bounds.ymax + "}}";
			PrintWriter out = response.getWriter();
			out.print(result);
			out.close();
		} catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
		// The body has already been written and closed, so no forward is returned.
		return null;
	}

	/**
	 * Returns luOut.convert(zoomIn, luIn), with kilometers as the output unit. "DEFAULT" returns
	 * the parsed number unchanged, but only after createLinearUnit has accepted it. On any
	 * failure, such as an unknown unit or an unparsable number, it sets the map's distance units
	 * to kilometers as a lasting side effect and returns the map's current zoom.
	 */
	private double toMapJDistance(String sZoomIn,
			                      String unit,
			                      MapWrapper mapWrapper) {

		try {
			LinearUnit luIn = UnitFactory.createLinearUnit(unit);
			double zoomIn = Double.parseDouble(sZoomIn);
			if("DEFAULT".equals(unit)) return zoomIn;
			LinearUnit luOut = LinearUnit.kilometer;
			return luOut.convert(zoomIn,luIn);
		} catch(Exception e) {
			MapJ mapJ = mapWrapper.getMapJ();
			mapJ.setDistanceUnits(LinearUnit.kilometer);
			try {
				return mapJ.getZoom();
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		}

	}

	 /**
	  * Places a point feature at x,y read in the map's display coordinate system; the numeric
	  * system is switched to the display system for the creation and then restored. The key
	  * attribute comes first and is also wrapped as the primary key, so every annotation made here
	  * carries the same key. Auto-labelling is turned off around addFeature and back on
	  * afterwards, and the layer is enabled.
	  */
	 private void addAnnotation(MapWrapper mapWrapper,
				 					String x,
				 					String y,
				 					String mapBasicSymbol,
				 					String labelString,
				 					String mapBasicTextFont) throws Exception {

		 CoordSys prevCoord = mapWrapper.getMapJ().getNumericCoordSys();
		 mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
		 FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
		 DoublePoint dp = new DoublePoint(Double.parseDouble(x), Double.parseDouble(y));
		 Rendition featureRendition = RenditionFactory.createFromMapBasic(mapBasicSymbol);
		 Attribute attribute1 = new Attribute(labelString);
		 //ADDED ATTRIBUTE FOR DELETION LATER [ANNOTATION_PRIMARYKEY]
		 Attribute attribute2 = new Attribute(ANNOTATION_PRIMARYKEY);
		 Feature feature = ff.createPoint(dp, featureRendition, null, new Attribute[]{attribute2,attribute1}, new PrimaryKey(attribute2));
		 FeatureLayer annotation = mapWrapper.getAnnotationLayer();
		 annotation.setAutoLabel(false);
		 annotation.addFeature(feature);
		 annotation.setEnabled(true);
		 annotation.setAutoLabel(true);
         mapWrapper.getMapJ().setNumericCoordSys(prevCoord);
	 	}

		/**
		 * Distance units start from the geoset's display unit and the numeric system from the
		 * display system. Both are then replaced by long/lat and by kilometers or miles before
		 * zooming. The finally block puts back the units and system the map had on entry, even
		 * when a step throws.
		 */
		private DoubleRect zoomMap(MapWrapper mapWrapper,
								   double zoom,
								   double longitude,
								   double latitude,
								   String unitMeasure) throws Exception {

			MapJ mapJ = mapWrapper.getMapJ();
			CoordSys oldCoordSys = mapJ.getNumericCoordSys();
			LinearUnit oldDistanceUnit = mapJ.getDistanceUnits();

			LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
			try {
			mapJ.setDistanceUnits(distanceUnit);
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

			mapJ.getBounds();

		       // Only the exact string "km" selects kilometers; any other value selects miles, and
		       // a null unitMeasure throws before the map is zoomed.
		       LinearUnit linearUnit = (unitMeasure.equals("km"))?LinearUnit.kilometer:LinearUnit.mile;

	        mapJ.setNumericCoordSys(CoordSys.longLatDatumless);  
	        mapJ.setDistanceUnits(linearUnit);
	        // This maps from the system in effect on entry to long/lat, so the incoming longitude
	        // and latitude are read as coordinates in that entry system.
	        CoordTransform transform = new CoordTransform(oldCoordSys,mapJ.getNumericCoordSys());

			DoublePoint dp = new DoublePoint(longitude, latitude);
			transform.forward(dp);

			// The zoom is measured in the unit set just above, so zoom 10 with "km" is 10
			// kilometers, while 10 with any other unit is 10 miles.
			mapJ.setZoomAndCenter(zoom, dp);
			} finally {
			mapJ.setDistanceUnits(oldDistanceUnit);
			mapJ.setNumericCoordSys(oldCoordSys);
			}
	        // The bounds are read after the restore, so they come out in the caller's original
	        // numeric coordinate system.
	        return mapJ.getBounds();
		}

	    /**
	     * Scans every feature of the annotation layer and removes the first one whose primary key,
	     * read as text and parsed as a double, equals the fixed key value. At most one feature is
	     * removed per call. Keys that do not parse are skipped, and the feature set is disposed
	     * even if the scan throws.
	     */
	    private void removeAnnotation(MapWrapper mapWrapper) throws Exception {

	    	FeatureLayer annotation = mapWrapper.getAnnotationLayer();
	    	FeatureSet fs = null;
	    	Vector<Object> vector = new Vector<Object>();
	    	for(int i=0;i<annotation.getTableInfo().getColumnCount();i++) {
	    		vector.add(annotation.getTableInfo().getColumnName(i));
	    	}

	 		try {
	 			QueryParams qp =new QueryParams(QueryParams.EMPTY_PARAMS);
	 			qp.setSearchType(SearchType.entire);
	 			fs = annotation.searchAll(vector, qp);
	 			Feature feature;
	 			while((feature = fs.getNextFeature()) != null) {
	        		try {
	        				double key = new Double(feature.getPrimaryKey().toString());
	        				if(key == ANNOTATION_PRIMARYKEY) {
	        					mapWrapper.getAnnotationLayer().removeFeature(feature.getPrimaryKey());
	        					break;
	        				}
	        		} catch(NumberFormatException e) {
	        			//Not handled for the moment
	        			log.equals(e);
	        		}
	 			}
			} finally {
				if (fs != null) fs.dispose();
			}
	    }
}
