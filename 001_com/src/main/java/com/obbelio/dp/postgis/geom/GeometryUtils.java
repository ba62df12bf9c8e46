/*
 * Maps a PostGIS geometry type name to a lazily parsed wrapper, and reads a binary stream fully
 * into a byte array for the parser. buildGeometry picks the wrapper, then hands it the stream and
 * the coordinate transform; no bytes are read until the wrapper first needs its geometry. The
 * alias constants name result columns, and TableInfoFactory keeps the type alias out of the
 * attribute columns.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeometryUtils {

	private static Log log = LogFactory.getLog(GeometryUtils.class);

	public static final String PGGEOMETRY_TYPE_ALIAS = "_pgGeometryTypeAlias";
	public static final String PGGEOMETRY_ALIAS = "_pgGeometryAlias";

	public static Geometry buildGeometry(InputStream is, String pgGeometryType,
			CoordTransform coordTransform) throws Exception {

		log.trace("buildGeometry(InputStream is, String pgGeometryType, CoordTransform coordTransform) ");
		log.debug("PostGis geometry type " + pgGeometryType);

		AbstractGeometry ageom = null;

		// The names are compared exactly and case-sensitively: "point" or GEOMETRYCOLLECTION falls
		// through to the exception, and a null type name throws a NullPointerException.
		if (pgGeometryType.equals("POINT")) {
			ageom = new PointWrapper();
		} else if (pgGeometryType.equals("MULTIPOINT")) {
			log.debug("PostGis geometry type MULTIPOINT supported partially, only first point will be used");
			// MultiPointWrapper.getPoint returns only the first point, though its bounds cover all
			// points.
			ageom = new MultiPointWrapper();
		} else if (pgGeometryType.equals("LINESTRING")) {
			ageom = new LineStringWrapper();
		} else if (pgGeometryType.equals("MULTILINESTRING")) {
			ageom = new MultiLineStringWrapper();
		} else if (pgGeometryType.equals("POLYGON")) {
			ageom = new PolygonWrapper();
		} else if (pgGeometryType.equals("MULTIPOLYGON")) {
			ageom = new MultiPolygonWrapper();
		} else {

			log.debug("PostGis geometry type " + pgGeometryType
					+ " not supported");

			throw new NonSupportedPostGisGeometryException();
		}

		// Order matters only in that both setters must run before the wrapper is used; the stream
		// is not read here.
		ageom.setInputStream(is);
		ageom.setCoordTransform(coordTransform);

		return ageom;
	}

	public static byte[] extractBinaryArray(InputStream is) throws Exception {

		log.trace("extractBinaryArray()");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads in 1024-byte chunks until read returns -1: a 2500-byte stream arrives as 1024,
		// 1024 and 452 bytes.
		byte[] buf = new byte[1024];

		try {

			int n = 0;

			while ((n = is.read(buf)) != -1) {
				baos.write(buf, 0, n);
			}

			return baos.toByteArray();

		}

		finally {
			if (baos != null) {
				baos.close();
			}
			// The input stream is closed even when reading fails, so the caller cannot read it
			// again afterwards.
			is.close();
		}

	}
}
