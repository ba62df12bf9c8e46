/*
 * Base class for the geometry wrappers. It holds the raw binary geometry stream and the coordinate
 * transform that GeometryUtils.buildGeometry sets, and it parses the stream with the PostGIS
 * BinaryParser on the first getPGgeometry call, then caches the result. Both setters must run
 * before any getter.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.binary.BinaryParser;

abstract class AbstractGeometry implements Geometry {

	private static Log log = LogFactory.getLog(AbstractGeometry.class);

	 protected org.postgis.Geometry geometry;

	 protected InputStream is;

	 protected CoordTransform coordTransform; 
	 
	 public CoordSys getCoordSys() {
		// The coordinate system reported is the destination of the transform, the system the
		// wrappers' transformed points are in.
		return coordTransform.getDestCoordSys(); 
	 }

	 // parse the geometry on demand (only when needed)
	 protected org.postgis.Geometry getPGgeometry() throws Exception {
		 // extractBinaryArray reads the stream to its end and closes it, so it can be parsed only
		 // once; the cached geometry serves every later call.
		 if(geometry == null){
			log.debug("Parsing geometry binary stream to initialise geometry");
			geometry =  new BinaryParser().parse(GeometryUtils.extractBinaryArray(is));
			if(log.isDebugEnabled()) {
				log.debug("geometry:"      +geometry.toString()); 
			} 
		 }
		return geometry;
	 }
	 
	 public void setInputStream(InputStream is){
		 this.is = is;
	 }
	 
	 public void setCoordTransform(CoordTransform coordTransform){
		 this.coordTransform = coordTransform;
	 }
}
