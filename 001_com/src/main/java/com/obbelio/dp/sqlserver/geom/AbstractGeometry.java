/*
 * Base for the geometry wrappers. The constructor decodes a WKB stream into a JTS geometry and
 * keeps it together with the coordinate transform. Subclasses read that geometry and pass their
 * points through the transform before handing them out.
 */
package com.obbelio.dp.sqlserver.geom;

import com.vividsolutions.jts.io.InputStreamInStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

abstract class AbstractGeometry implements
		Geometry {

	private static Logger log = Logger.getLogger(AbstractGeometry.class);

	protected com.vividsolutions.jts.geom.Geometry geometry;
	protected CoordTransform coordTransform;
	
	public AbstractGeometry(final InputStream is, final CoordTransform coordTransform)
			throws Exception {
		this.coordTransform = coordTransform;
		// The stream is consumed while the object is built, and read or parse failures propagate
		// out of the constructor.
		parseGeometry(is);
	}
	
	/**
	 * Points from the subclasses are passed through coordTransform.forward, so they are in this
	 * destination system.
	 */
	public CoordSys getCoordSys() {
		 return this.coordTransform.getDestCoordSys();
	}
	
  public com.vividsolutions.jts.geom.Geometry getGeometry() {
	return geometry;
}

    private void parseGeometry(final InputStream is) throws IOException, ParseException  {
		log.debug("Parsing geometry binary stream to initialise geometry");
		geometry = new WKBReader().read(new InputStreamInStream(is));
		if (log.isDebugEnabled()) {
			log.debug("geometry:" + geometry.toString());
		}		
	}
   

}
