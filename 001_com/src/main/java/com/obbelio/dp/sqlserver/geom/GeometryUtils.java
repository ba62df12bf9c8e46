/*
 * Maps a geometry type name to its wrapper class, whose constructor decodes the WKB stream. The
 * alias constants name the helper columns that TableInfoFactory leaves out of the attribute
 * columns.
 */
package com.obbelio.dp.sqlserver.geom;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class GeometryUtils {
	
	private static Logger log = Logger.getLogger(GeometryUtils.class);
	// JTS column names - JDBC readable aliases
	public static final String GEOMETRY_ALIAS = "_geometryAlias";
	public static final String GEOMETRY_TYPE_ALIAS = "_geometryTypeAlias";

	/**
	 * Compares geometryType against six names, ignoring case. For example, "multiLineString"
	 * builds a MultiLineStringWrapper. Any other name throws UnsupportedJTSGeometryException
	 * without reading the stream, and a null type fails at toUpperCase.
	 */
	public static Geometry buildGeometry(final InputStream is,
														final String geometryType, 
														final CoordTransform coordTransform) throws Exception {
		
		log.debug("buildGeometry(InputStream is, String pgGeometryType, CoordTransform coordTransform) ");
		log.debug("JTS geometry type " + geometryType);
		
        AbstractGeometry ageom = null;
        // Only the POLYGON test uses this upper-cased copy. The other branches use
        // equalsIgnoreCase, so every branch matches regardless of case.
        final String type = geometryType.toUpperCase();
        if ( type.equals ("POLYGON")) 
                ageom = new PolygonWrapper(is, coordTransform);
        else if (geometryType.equalsIgnoreCase("POINT")) {
            ageom = new PointWrapper(is,coordTransform);
        }
        else if (geometryType.equalsIgnoreCase("LINESTRING")) {
            ageom = new LineStringWrapper(is,coordTransform);
        }
        else if (geometryType.equalsIgnoreCase("MULTIPOLYGON")) {
            ageom = new MultiPolygonWrapper(is,coordTransform);
        }
        else if (geometryType.equalsIgnoreCase("MULTIPOINT")) {
			log.debug("JTS geometry type MULTIPOINT supported partially, only first point will be used");
            ageom = new MultiPointWrapper(is,coordTransform);
        }
        else if (geometryType.equalsIgnoreCase("MULTILINESTRING")) {
            ageom = new MultiLineStringWrapper(is,coordTransform);
        }
        else {
			log.debug("JTS geometry type " + geometryType + " not supported" );
			throw new UnsupportedJTSGeometryException();
		}		
        return ageom;
   }

}
