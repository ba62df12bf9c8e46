/*
 * Recentres and zooms a map instance on a found location and can mark that location with a point
 * annotation. Inside a lock on the map wrapper it removes any previous marker and applies centre
 * and zoom from the request; an active element zoom replaces the requested one. It adds a new
 * marker when the session's searchOption has rendition enabled, then fires a "zoom" property
 * change with the old and new zoom, centre and bounds. Finally it writes a script that refreshes
 * the map in the opener window and returns null. Every failure becomes a ServletException.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.zalberio.coordsys.CoordSys;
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
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ZoomToAction extends Action 
						  implements ServerProtocolString {
	private final static Log  log = LogFactory.getLog(ZoomToAction.class);	
	/**
	 * A fixed primary key that addAnnotation gives the marker and removeAnnotation searches for.
	 * Each call removes at most one marker with this key.
	 */
	private static final double ANNOTATION_PRIMARYKEY = 154795.0;

	public ActionForward execute(ActionMapping       mapping, 
            					 ActionForm          form,
                                 HttpServletRequest  request,
                                 HttpServletResponse response) throws IOException, 
                                 								      ServletException {
		try {
			String mapInstanceKey = request.getParameter("mapInstanceKey");
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
			// Serialises requests on the same map, so the remove, move and add steps and the
			// before and after readings do not interleave with another request.
			synchronized (mapWrapper) {
				// Removing first keeps a single marker from this action on the annotation layer
				// across repeated zooms.
				removeAnnotation(mapWrapper);
				
				// Relies on UpdateSearchOption having stored searchOption in the session.
				SearchElement ase = (SearchElement)request.getSession().getAttribute("searchOption");
				Workspace workspace = mapWrapper.getWorkspace();
				Geoset    geoset    = workspace.getGeoset();
				MapJ mapJ = mapWrapper.getMapJ();
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				LinearUnit distanceUnit = UnitFactory.createLinearUnit(workspace.getGeoset().getDisplayDistanceUnit());
				mapJ.setDistanceUnits(distanceUnit);
				
				Double    oldZoom   = null;
				DoublePoint oldCenter = null;
				DoubleRect  oldBounds = null;
			
				// The old values are read in the display coordinate system set above. A failure
				// leaves them null and is only logged.
				try {
					oldZoom   = new Double(mapJ.getZoom());
					oldCenter = mapJ.getCenter();
					oldBounds = mapJ.getBounds();
				}
				catch (Exception e) {
					log.error(e);
				}
				
				if (geoset.getDisplayXYUnit().equalsIgnoreCase("m")) {
					mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
					log.debug("processZoomToCommand() geoset.getDisplayXYUnit():" + geoset.getDisplayXYUnit());
				}
				else {
					mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
				}				
				
				// A missing or non-numeric zoom, centerX or centerY parameter throws here, and the
				// outer catch turns it into a ServletException.
				double zoom = new Double(request.getParameter("zoom")).doubleValue();
				double centerX = new Double(request.getParameter("centerX")).doubleValue();
				double centerY = new Double(request.getParameter("centerY")).doubleValue();

				// When zoomActive is set, the element zoom replaces the zoom from the request.
				Double aseZoom = new Double(ase.getZoom());
				if (ase.isZoomActive()) {
					zoom = aseZoom.doubleValue(); 
				}
				try {
					// The centre is interpreted in the display coordinate system, the same one
					// addAnnotation uses to place the marker.
					mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
					DoublePoint center = new DoublePoint(centerX, centerY);
					mapWrapper.getMapJ().setCenter(center);
					mapWrapper.getMapJ().setZoom(zoom);
					if (ase.isEnabledRendition()) {
						Rendition labelRendition = null;
						if (mapWrapper.getWorkspace().getProperty("annotationTool.text.font")!=null) {
							
							String labelRenditionString = mapWrapper.getWorkspace().getProperty("annotationTool.text.font");
							labelRendition = RenditionFactory.createFromMapBasic(labelRenditionString);
						}
						addAnnotation(mapWrapper, "" + centerX, "" + centerY, ase.getRendition(), "", "" + labelRendition);
						
					}
					mapWrapper.incModifCount();
				} 
				catch(Exception e) {
	    			throw new MapException(mapWrapper.getWorkspace().getKey(), e);
	    		} 
					
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				Double    newZoom   = null;
				DoublePoint newCenter = null;
				DoubleRect  newBounds = null;

				try {
					newZoom   = new Double(mapJ.getZoom());
					// When the element zoom was applied and is not -1, it is reported as the new
					// zoom instead of the value read back from the map.
					if (ase.isZoomActive() && aseZoom.doubleValue() != -1) {
						newZoom = aseZoom;
					}
					newCenter = mapJ.getCenter();
					newBounds = mapJ.getBounds();
				}
				catch (Exception e) {
					log.error("", e);
				}
				// Listeners receive arrays ordered as zoom, centre, bounds, for both the old and
				// the new state.
				mapWrapper.firePropertyChange("zoom", 
	                    new Object[] {oldZoom, oldCenter, oldBounds}, 
	                    new Object[] {newZoom, newCenter, newBounds});
				
				ServletOutputStream out = response.getOutputStream();
				out.println("<Script language='javascript'>");
				out.println("parent.opener.toolbars.refreshMap()");
				out.println("</script>");							
			}
			
			// Returning null tells Struts that the response is already written and no forward is
			// needed.
			return null;
		}
		catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	/**
	 * Scans the whole annotation layer with all its columns and deletes the first feature whose
	 * primary key parses to ANNOTATION_PRIMARYKEY. Keys that are not numbers are logged and
	 * skipped. The feature set is disposed even on failure, and the modification count rises
	 * whether or not a marker was found.
	 */
	private void removeAnnotation(MapWrapper mapWrapper) throws Exception {
		FeatureLayer annotation = mapWrapper.getAnnotationLayer();
		
		FeatureSet fs = null;
		double primaryKeyValue;
		
		Vector vector = new Vector();
		for (int i=0; i<annotation.getTableInfo().getColumnCount(); ++i) {
			vector.add(annotation.getTableInfo().getColumnName(i));                	
		}
	  	
		try {
			QueryParams qp = new QueryParams(false ,false ,false ,false ,false, SearchType.entire);
			fs = annotation.searchAll(vector, qp);
			Feature feature;
			while ((feature = fs.getNextFeature()) != null) {
				try {
					primaryKeyValue = new Double(feature.getPrimaryKey().toString()).doubleValue();
					if (primaryKeyValue == ANNOTATION_PRIMARYKEY) {
						mapWrapper.getAnnotationLayer().removeFeature(feature.getPrimaryKey());
						// Stops at the first match, so any further feature with the same key is
						// left on the layer.
						break;
					}
				}
				catch (NumberFormatException e) {
					log.error(e);
				}
			}			                
		}
		finally {
		    if (fs != null) fs.dispose();
		}
		mapWrapper.incModifCount();
	}
	
	/**
	 * Adds a point at x, y in the display coordinate system, styled from the mapBasicSymbol
	 * string. The fixed key is the first attribute and the primary key, and labelString is the
	 * second attribute. The caller's numeric coordinate system is restored at the end.
	 */
	private void addAnnotation(MapWrapper mapWrapper, String x, String y, String mapBasicSymbol, String labelString, String mapBasicTextFont) throws Exception {
		CoordSys prevCoord = mapWrapper.getMapJ().getNumericCoordSys();
		mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
		FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
		DoublePoint dp = new DoublePoint(Double.parseDouble(x), Double.parseDouble(y));
		Rendition featureRendition = RenditionFactory.createFromMapBasic(mapBasicSymbol);
		Attribute attribute1 = new Attribute(labelString);
		Attribute attribute2 = new Attribute(ANNOTATION_PRIMARYKEY);
		Feature feature = ff.createPoint(dp, featureRendition, null, new Attribute [] {attribute2, attribute1}, new PrimaryKey(attribute2));
		FeatureLayer annotation = mapWrapper.getAnnotationLayer();
        // Auto-labelling is off while the feature is added and turned back on afterwards. The
        // layer is enabled so the marker shows.
        annotation.setAutoLabel(false);
                      
        annotation.addFeature(feature);
		annotation.setEnabled(true);
		annotation.setAutoLabel(true);
		mapWrapper.getMapJ().setNumericCoordSys(prevCoord);
	}
	
	public static void main(String[] args) {
		
	}
	
	
}
