/*
 * Before a workspace loads, moves its geoset into one fixed MapBasic projection. It transforms the
 * map center from the geoset's current coordinate system into that projection. It then stores the
 * new system string and the converted center on the geoset. The other loader callbacks do nothing.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoublePoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleBaseLoaderListener implements LoaderListener {

	private static Log log = LogFactory.getLog(GoogleBaseLoaderListener.class);
	
	
	public void beginLoading(MapWrapper mapWrapper) {
		
		log.debug("force google projection for workspace " + mapWrapper.getWorkspace().getKey() + " (" + StringUtil.decode(mapWrapper.getWorkspace().getKey()) + ")");
		try{
			CoordSys coordSys = CoordSys.createFromMapBasic(mapWrapper.getWorkspace().getGeoset().getCoordSys());
			
			// This string must stay identical to the one stored below, so the center is converted
			// into the same system the geoset ends up in.
			CoordSys googleCoordSys = CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 157, \"m\", 0");
			
			DoublePoint center = new DoublePoint(
					mapWrapper.getWorkspace().getGeoset().getCenter().getX(),
					mapWrapper.getWorkspace().getGeoset().getCenter().getY()
			);
			// The forward transform rewrites the center in place, and the following lines read x
			// and y from it.
			new CoordTransform(coordSys, googleCoordSys).forward(center);
			mapWrapper.getWorkspace().getGeoset().setCoordSys("CoordSys Earth Projection 10, 157, \"m\", 0");
			mapWrapper.getWorkspace().getGeoset().setCenter((float)center.x, (float)center.y);
		}catch(Exception e){
			// Any exception is logged, and loading continues.
			log.error("Unable to force google projection", e);
		}

	}
	
	public void finishLoading(MapWrapper mapWrapper) {		
	}

	public void tableLoaded(MapWrapper mapWrapper, TableLayer layer) {
	}

	public void themeLoaded(MapWrapper mapWrapper, ThemeLayer layer) {		
	}

	
}
