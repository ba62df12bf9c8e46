/*
 * Implements the updateable data provider contract for a table named by a MemTableId, with every
 * method giving a fixed result that does not depend on its arguments. Each query returns a newly
 * constructed FeatureSetImpl. Statistics and table info come back as null. Adding a feature hands
 * back the feature's own primary key, and updating hands back the original key. Create, delete,
 * destroy and dispose do nothing.
 */
package com.obbelio.map.dp.mem;

import com.obbelio.map.ws.util.FeatureSetImpl;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

public class MemLayerDataProvider implements UpdateableDataProvider {

	/**
	 * Set once by the constructor; the methods shown do not read it.
	 */
	private MemTableId memTableId;

	public MemLayerDataProvider(MemTableId memTableId) {
		super();
		this.memTableId = memTableId;
	}

	public void dispose() throws Exception {
		
	}

	public FeatureSet queryAll(TableDescHelper tableDescHelper,
			String[] columns, CoordSys reqCoordSys, QueryParams qp)
			throws Exception {
		
		// The table helper, columns, coordinate system and query params are all ignored; a fresh
		// set is built per call.
		return new FeatureSetImpl();
	}

	public FeatureSet queryInRect(TableDescHelper tableDescHelper,
			String[] columns, CoordSys reqCoordSys, DoubleRect searchRect,
			QueryParams qp) throws Exception {
		
		return new FeatureSetImpl();
	}

	public FeatureSet queryInRadius(TableDescHelper tableDescHelper,
			String[] columns, CoordSys reqCoordSys, DoublePoint centre,
			double radius, Unit unit, QueryParams qp) throws Exception {

		return new FeatureSetImpl();
	}

	public FeatureSet queryInRegion(TableDescHelper tableDescHelper,
			String[] columns, CoordSys reqCoordSys, Geometry searchRegion,
			QueryParams qp) throws Exception {

		return new FeatureSetImpl();
	}

	public FeatureSet queryAtPoint(TableDescHelper tableDescHelper,
			String[] columns, CoordSys reqCoordSys,
			DoublePoint queryPoint, CoordSys queryPointCoordSys, QueryParams qp)
			throws Exception {

		return new FeatureSetImpl();
	}

	public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper,
			String[] columns, CoordSys reqCoordSys, PrimaryKey[] pks,
			QueryParams qp) throws Exception {

		return new FeatureSetImpl();
	}

	public FeatureSet queryByAttribute(TableDescHelper tableDescHelper,
			String[] columns, CoordSys reqCoordSys,
			Attribute attribAlias, String attributeName, QueryParams qp)
			throws Exception {

		return new FeatureSetImpl();
	}

	public FeatureSet queryByAttributes(TableDescHelper tableDescHelper,
			CoordSys reqCoordSys, List columns, List attNames,
			List attOperators, List attValues, QueryParams qp) throws Exception {

		return new FeatureSetImpl();
	}

	public ColumnStatistics queryForColumnStatistics(
			TableDescHelper tableDescHelper, String column, QueryParams qp)
			throws Exception {

		// Callers get null here and must check for it before reading statistics.
		return null;
	}

	public TableInfo getTableInfo(TableDescHelper tableDescHelper)
			throws Exception {

		// Returns null rather than a MemLayerTableInfo, so callers need a null check.
		return null;
	}

	public void createTable(TableInfo tableInfo) throws Exception {
		
		
	}

	public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature f)
			throws Exception {

		// Returns the key already held by the feature; nothing is stored, and a null feature
		// throws NullPointerException.
		return f.getPrimaryKey();
	}

	public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature f,boolean setPrimaryKey) throws Exception {

		// The setPrimaryKey flag is not consulted, so this behaves exactly like the two-argument
		// overload.
		return f.getPrimaryKey();
	}

	public PrimaryKey updateFeature(TableDescHelper tableDescHelper,
			PrimaryKey origPrimaryKey, Feature f) throws Exception {

		// The key passed in is returned as is, even if the feature carries a different key.
		return origPrimaryKey;
	}

	public void deleteFeature(TableDescHelper tableDescHelper, PrimaryKey pk)
			throws Exception {
	}

	public void destroyTable(TableDescHelper tableOwnerHelper) throws Exception {

	}
}
