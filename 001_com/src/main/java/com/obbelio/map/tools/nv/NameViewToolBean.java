package com.obbelio.map.tools.nv;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.AbstractToolAction;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

/**
 * Zooms the map to a named view and fires the zoom change event.
 */
public class NameViewToolBean extends AbstractToolAction {
	private static final Log log=LogFactory.getLog(NameViewToolBean.class);

	public String getParameterKey(){
		return "nameview";
	}

	@Override
	public ActionForward execute(MapParam mapParam, 
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception
	{
		try{
			//an attribute is sent by callback
			String selection =request.getParameter("selection");

			//ex: selection=-106.97433815765382;37.29676547420242;2

			// this holds the map 
			MapJ mapJ = mapParam.mapj;

//retrieve the selection to be parsed
			StringTokenizer st= new StringTokenizer(selection,";");
			double lon=new Double(st.nextToken()).doubleValue();
			double lat=new Double(st.nextToken()).doubleValue();	
			double z=new Double(st.nextToken()).doubleValue();	

// take care that the selection is in geographic coordinate
//			to set center in same metric of display coordinate
			String mapInstanceKey = mapParam.mapInstanceKey;
            MapWrapper mapWrapper = mapParam.mapWrapper;
			LinearUnit distanceUnit=UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());		
			mapJ.setDistanceUnits(distanceUnit);
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

//old z, center, bounds
			Double oldZoom=new Double(mapJ.getZoom());
			DoublePoint oldCenter = mapJ.getCenter();
			DoubleRect oldBounds =mapJ.getBounds();

//apply the view in long/lat and kilometers, then restore the display units
			mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
			LinearUnit lUnit=LinearUnit.kilometer; 
			mapJ.setDistanceUnits(lUnit);

			mapJ.setCenter(new DoublePoint(lon,lat));
			mapJ.setZoom(z);
			mapJ.setDistanceUnits(distanceUnit);
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

//new z, center, bounds
			Double newZoom=new Double(mapJ.getZoom());
			log.info("newZoom:" + newZoom);
			DoublePoint newCenter = mapJ.getCenter();
			DoubleRect newBounds =mapJ.getBounds();

//fire event 
			mapWrapper.firePropertyChange("zoom", new Object[] {oldZoom,oldCenter,oldBounds} ,new Object[] {newZoom, newCenter, newBounds});

		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		return null;
	}
}
