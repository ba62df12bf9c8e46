/*
 * Generates Oracle Spatial search SQL much like the 8i builder, but both the rectangle and the
 * point search end in an SDO_RELATE test. The literal window geometry is wrapped in
 * sdo_cs.viewport_transform together with the resolved SRID. A point search never uses the point
 * itself and always searches the buffer rectangle built around it. The base query is captured from
 * the first SpatialQueryDef and reused for all later calls.
 */
package com.obbelio.map.loader;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Oracle9iQueryBuilder extends AbstractOracleQueryBuilder implements Serializable {
	private static final Log log = LogFactory.getLog(Oracle9iQueryBuilder.class);

	public Oracle9iQueryBuilder() {
	}

	public Oracle9iQueryBuilder(Properties props) {
		super(props);
	}

	public SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef,
			String columnNames[], QueryParams queryParams, DoubleRect rect) throws Exception {
		// Copy so the caller's flags stay untouched; geometry and rendition are always requested
		// for rectangle searches.
		queryParams = new QueryParams(queryParams);
		queryParams.setGeometry(true);
		queryParams.setRendition(true);
		if (query == null)
			query = queryDef.getQuery();
		// NULL is kept when SRIDs are off or the mapping yields 0, and that text is then passed as
		// the second argument to viewport_transform.
		String srid = "NULL";
		if (m_bUseSRID) {
			CoordSys coord = queryDef.getSpatialQueryMetaData().getCoordSys();
			int id = OracleSRID.getSRIDFromCS(coord);
			if (id != 0)
				srid = String.valueOf(id);
		}
		CoordSys coord = mapj.getNumericCoordSys();
		OracleSRID.getSRIDFromCS(coord);
		String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
		String spatialCondition = "";
		if (searchWithinRectangleWhereClause != null)
			spatialCondition = replaceSpatialCondition(rect, srid);
		else
			spatialCondition = buildSpatialCondition(spatialColumn, srid, rect);
		String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));
		SpatialQueryDef sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
		log.info("queryInRectangle sql: " + sqd.getQuery());
		return sqd;
	}

	public SpatialQueryDef queryAtPoint(MapJ mapj, Layer layer, SpatialQueryDef queryDef,
			String columnNames[], QueryParams queryParams, DoublePoint point) throws Exception {
		// The buffer rectangle around the point replaces the point for the whole search.
		DoubleRect rect = buildRectBuffer(mapj, layer, point, queryDef);
		if (query == null)
			query = queryDef.getQuery();
		String srid = "NULL";
		if (m_bUseSRID) {
			int id = OracleSRID.getSRIDFromCS(queryDef.getSpatialQueryMetaData().getCoordSys());
			if (id != 0)
				srid = String.valueOf(id);
		}
		String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
		String spatialCondition = "";
		if (searchWithinRectangleWhereClause != null)
			spatialCondition = replaceSpatialCondition(rect, srid);
		else
			spatialCondition = buildSpatialCondition(spatialColumn, srid, rect);
		String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));
		SpatialQueryDef sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
		log.info("queryAtPoint sql: " + sqd.getQuery());
		return sqd;
	}

	protected String buildSpatialCondition(String spatialColumn, String srid, DoubleRect rect) throws Exception {
		StringBuffer whereClause = new StringBuffer();
		// Only the two corners are written: for xmin 0, ymin 0, xmax 10, ymax 5 the ordinates are
		// 0,0,10,5. The literal geometry carries SRID 0, and the resolved srid text follows it
		// inside viewport_transform.
		whereClause
				.append(
						" (MDSYS.SDO_RELATE(" + "\"" + spatialColumn + "\"" + "," + "sdo_cs.viewport_transform("
								+ "MDSYS.SDO_GEOMETRY" + "(2003," + "0,null," + "MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),"
								+ "MDSYS.SDO_ORDINATE_ARRAY(")
						.append(rect.xmin + "," + rect.ymin + "," + rect.xmax + "," + rect.ymax).append("))," + srid
								+ ")" + "," + "'mask=ANYINTERACT querytype=WINDOW') = 'TRUE')");
		return whereClause.toString();
	}
}
