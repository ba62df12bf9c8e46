/*
 * Before a workspace loads, moves its geoset to EPSG:3857. It builds the current coordinate system
 * from the geoset's MapBasic string and transforms the map center into the target system. It then
 * replaces the geoset's coordinate system and center with the converted ones. The other loader
 * callbacks do nothing.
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
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Force geogratis projection.
 */
public class GeogratisBaseLoaderListener implements LoaderListener {

	private static Log log = LogFactory.getLog(GeogratisBaseLoaderListener.class);
	
	
	public void beginLoading(MapWrapper mapWrapper) {
		
		log.debug("force geogratis projection for workspace " + mapWrapper.getWorkspace().getKey() + " (" + StringUtil.decode(mapWrapper.getWorkspace().getKey()) + ")");
		try{
			CoordSys coordSys = CoordSys.createFromMapBasic(mapWrapper.getWorkspace().getGeoset().getCoordSys());
			
			// The target is built from its EPSG code through the XML helper. It is later stored on
			// the geoset as a MapBasic string, so the geoset keeps the same string form it was
			// read from.
			CoordSys googleCoordSys = CoordSysXMLCreator.createCoordSys("epsg:3857");
			
			DoublePoint center = new DoublePoint(mapWrapper.getWorkspace().getGeoset().getCenter().getX(), mapWrapper.getWorkspace().getGeoset().getCenter().getY()
			);
			// The forward transform rewrites the center point in place; the next two lines read
			// the converted x and y from it.
			new CoordTransform(coordSys, googleCoordSys).forward(center);
			mapWrapper.getWorkspace().getGeoset().setCoordSys(googleCoordSys.toMapBasicString());
			// The converted double coordinates are narrowed to float for the geoset.
			mapWrapper.getWorkspace().getGeoset().setCenter((float)center.x, (float)center.y);
		}catch(Exception e){
			// Any exception is logged, and the load continues.
			log.error("Unable to force geogratis projection", e);
		}

	}
	
	public void finishLoading(MapWrapper mapWrapper) {		
	}

	public void tableLoaded(MapWrapper mapWrapper, TableLayer layer) {
	}

	public void themeLoaded(MapWrapper mapWrapper, ThemeLayer layer) {		
	}

	
}
