/*
 * Replaces point searches with a single SDO_RELATE test against a 2001 point geometry, with no
 * buffer rectangle, geometry-type lookup or where-clause template. The base query is taken from
 * the first queryDef and kept for later calls.
 */
package com.obbelio.map.loader;

import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Oracle9iQueryBuilderRBC extends Oracle9iQueryBuilder {
	private static final Log log = LogFactory.getLog(Oracle9iQueryBuilderRBC.class);

	public Oracle9iQueryBuilderRBC() {
	}

	public Oracle9iQueryBuilderRBC(Properties props) {
		super(props);
	}

	public SpatialQueryDef queryAtPoint(MapJ mapj, Layer layer, SpatialQueryDef queryDef,
			String columnNames[], QueryParams queryParams, DoublePoint point) throws Exception {
		if (query == null)
			query = queryDef.getQuery();
		// Unlike the 8i builder, the looked-up id is written even when it is 0.
		String srid = "NULL";
		if (m_bUseSRID) {
			int id = OracleSRID.getSRIDFromCS(queryDef.getSpatialQueryMetaData().getCoordSys());
			srid = String.valueOf(id);
		}
		String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
		String spatialCondition;
		spatialCondition = buildSpatialCondition(spatialColumn, srid, point);
		String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));
		// The SQL is returned without being logged here; only the condition is logged, by
		// buildSpatialCondition.
		return buildFinalSpatialQuery(topSelect, query, spatialCondition);
	}

	/**
	 * The point goes in SDO_POINT_TYPE with null element info and ordinates, and the tested column
	 * is the fixed name GEOLOC rather than the spatialColumn argument.
	 */
	protected String buildSpatialCondition(String spatialColumn, String srid, DoublePoint point) throws Exception {
		String sql = (new StringBuilder())
				.append("SDO_RELATE(")
				.append(
						"GEOLOC, MDSYS.SDO_GEOMETRY(2001, ").append(srid).append(", MDSYS.SDO_POINT_TYPE(")
				.append(point.x).append(", ").append(point.y).append(
						", NULL), NULL, NULL),").append(
						"'MASK=ANYINTERACT QUERYTYPE=WINDOW') = 'TRUE'").toString();
		log.debug("search at point spatial condition: " + sql);
		return sql;
	}
}
