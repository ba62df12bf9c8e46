/*
 * Builds Oracle Spatial SQL for layer searches by wrapping the layer's base query with a spatial
 * condition. Each query method works out the SRID text and picks either a where-clause template or
 * a condition built here. It then hands the select list, base query and condition to
 * buildFinalSpatialQuery. The base query, and for point searches the layer's geometry type, are
 * read on the first call and kept in fields.
 */
package com.obbelio.map.loader;

import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Oracle8iQueryBuilder extends AbstractOracleQueryBuilder implements Serializable {
	private static final Log log = LogFactory.getLog(Oracle8iQueryBuilder.class);
	/**
	 * Geometry type of the layer's first feature, looked up once by queryAtPoint; -1 means not yet
	 * looked up, 0 means the layer returned no feature.
	 */
	private int type = -1;

	public Oracle8iQueryBuilder() {
	}

	public Oracle8iQueryBuilder(Properties props) {
		super(props);
	}

	public SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef,
			String columnNames[], QueryParams queryParams, DoubleRect rect) throws Exception {
		// Geometry and rendition are switched on in a new QueryParams built from the caller's, and
		// that object decides which columns findRequiredColumns adds.
		queryParams = new QueryParams(queryParams);
		queryParams.setGeometry(true);
		queryParams.setRendition(true);
		if (query == null)
			query = queryDef.getQuery();
		// The literal NULL goes into the SQL unless SRIDs are enabled and the coordinate system
		// maps to a nonzero Oracle id.
		String srid = "NULL";
		if (m_bUseSRID) {
			int id = OracleSRID.getSRIDFromCS(queryDef.getSpatialQueryMetaData().getCoordSys());
			if (id != 0)
				srid = String.valueOf(id);
		}
		String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
		String spatialCondition = "";
		// A configured where-clause template wins; otherwise an SDO_FILTER window is built on the
		// geometry column.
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
		if (query == null)
			query = queryDef.getQuery();
		DoubleRect rect = buildRectBuffer(mapj, layer, point, queryDef);
		// Only the first feature of an MBR search over the whole layer is read, so the cached type
		// is whatever that feature is; the set is disposed even if reading throws.
		if (type == -1) {
			FeatureSet fs = layer.searchAll(new Vector(), new QueryParams(true, false, false, false, false,
					SearchType.mbr));
			try {
				Feature feature = fs.getNextFeature();
				type = feature != null ? feature.getGeometry().getType() : 0;
			} finally {
				fs.dispose();
			}
		}
		String srid = "NULL";
		if (m_bUseSRID) {
			int id = OracleSRID.getSRIDFromCS(queryDef.getSpatialQueryMetaData().getCoordSys());
			if (id != 0)
				srid = String.valueOf(id);
		}
		String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
		String spatialCondition = "";
		if (searchWithinRectangleWhereClause != null) {
			// Regions are tested against the exact point, every other type against the rectangle
			// from buildRectBuffer.
			if (type != Geometry.TYPE_REGION)
				spatialCondition = replaceSpatialCondition(rect, srid);
			else
				spatialCondition = replaceSpatialCondition(point, srid);
		} else if (type != Geometry.TYPE_REGION)
			spatialCondition = buildSpatialCondition(spatialColumn, srid, rect);
		else
			spatialCondition = buildSpatialCondition(spatialColumn, srid, point);
		String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));
		SpatialQueryDef sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
		log.info("queryAtPoint sql: " + sqd.getQuery());
		return sqd;
	}

	/**
	 * Writes the rectangle as a closed five-vertex polygon ring; for xmin 0, ymin 0, xmax 10, ymax
	 * 5 the ordinates are 0,0, 10,0, 10,5, 0,5, 0,0.
	 */
	protected String buildSpatialCondition(String spatialColumn, String srid, DoubleRect rect) throws Exception {
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(" (MDSYS.SDO_FILTER(").append("\"" + spatialColumn + "\"").append(",").append(
				"MDSYS.SDO_GEOMETRY(2003" + "," + srid + ",null," + "MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1),").append(
				"MDSYS.SDO_ORDINATE_ARRAY(").append(
				rect.xmin + "," + rect.ymin + ", " + rect.xmax + "," + rect.ymin + ", " + rect.xmax + "," + rect.ymax
						+ "," + rect.xmin + "," + rect.ymax + "," + rect.xmin + "," + rect.ymin)
				.append(")),'mask=ANYINTERACT querytype=WINDOW') = 'TRUE')");
		return whereClause.toString();
	}

	/**
	 * The column name is written without double quotes here, unlike the rectangle version, and
	 * SDO_RELATE is used instead of SDO_FILTER.
	 */
	protected String buildSpatialCondition(String spatialColumn, String srid, DoublePoint point) throws Exception {
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(" MDSYS.SDO_RELATE")
				.append(
						"(" + spatialColumn
								+ ", MDSYS.SDO_GEOMETRY(1, "
								+ srid
								+ ", MDSYS.SDO_POINT_TYPE(0, 0, NULL), MDSYS.SDO_ELEM_INFO_ARRAY(1, 1, 1), MDSYS.SDO_ORDINATE_ARRAY("
								+ point.x + ", " + point.y + ")), 'mask=ANYINTERACT querytype=WINDOW') = 'TRUE'");
		return whereClause.toString();
	}
}
