package com.obbelio.map.dp.advancedstyle;

import com.obbelio.map.om.AbstractTableLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.util.LayerOverrideUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxy data provider. 
 *
 */
public class AdvancedStyleDataProvider implements DataProvider {
	
	private static Log log = LogFactory.getLog(AdvancedStyleDataProvider.class);
	
	//default is false.
	private boolean inRendering = false;
	
	
	public AdvancedStyleDataProvider() {}
	
	public AdvancedStyleDataProvider(boolean inRendering) {
		this.inRendering = inRendering;
	}
	

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
	 */
	public TableInfo getTableInfo(TableDescHelper tableDesc) throws Exception {
		getRefDP(tableDesc);

		// Table info comes from the advanced-style helper, not from the reference provider. The
		// reference provider is still resolved first, so a helper without a usable reference layer
		// fails here.
		return ((AdvancedStyleTableDescHelper)tableDesc).getTableInfo();
	}

	/**
	 * Put together featureSets with Advanced Sytle.
	 * @param tableDesc
	 * @param fsList
	 * @param queryParams
	 * @return
	 * @throws Exception
	 */
	FeatureSet wrapFeatureSet(TableDescHelper tableDesc, List<FeatureSet> fsList, QueryParams queryParams) throws Exception {
		AdvancedStyleTableDescHelper tdh = (AdvancedStyleTableDescHelper)tableDesc;
		return new AdvancedStyleFeatureSetImpl(fsList, tdh);
	}

	/**
	 * Get the reference datapovider
	 * @param tableDesc
	 * @return
	 * @throws Exception
	 */
	DataProvider getRefDP(TableDescHelper tableDesc) throws Exception {
		AdvancedStyleTableDescHelper tdh = (AdvancedStyleTableDescHelper)tableDesc;
		if (tdh.getRefLayer() == null)
			log.debug("refLayer is null");
		// The provider is located again on every call through the reference layer's provider
		// reference. Nothing is cached in this class.
		return tdh.getRefLayer().getDataProviderRef().locateDataProvider(null);
	}

	/**
	 * Delegate calls must receive this reference helper, not the advanced-style one.
	 */
	TableDescHelper getRefTDH(TableDescHelper tableDesc) throws Exception {
		AdvancedStyleTableDescHelper tdh = (AdvancedStyleTableDescHelper)tableDesc;
		return tdh.getRefTdh();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAll(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAll(TableDescHelper tableDesc, String[] columns,
			CoordSys coordSys, QueryParams queryParams) throws Exception {
		// Every query except queryInRect follows this pattern: resolve the reference provider and
		// its table helper, then forward the call with the reference helper in place of tableDesc.
		DataProvider proxiedDataProvider = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return proxiedDataProvider.queryAll(tdhRef, columns, coordSys, queryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryForColumnStatistics(com.zalberio.dp.TableDescHelper, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc,
			String column, QueryParams queryParams) throws Exception {
		DataProvider proxiedDataProvider = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return proxiedDataProvider.queryForColumnStatistics(tdhRef, column, queryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRadius(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, double, com.zalberio.unit.Unit, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRadius(TableDescHelper tableDesc, String[] columns,
			CoordSys coordSys, DoublePoint center, double radius, Unit unit,
			QueryParams queryParams) throws Exception {
		DataProvider dpRef = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return dpRef.queryInRadius(tdhRef, columns, coordSys, center, radius, unit, queryParams);
	}


	/**
	 * This method is called every time a thematic layer has to be rendered in
	 * the context of advanced theme. The method based on query object (FeatureSet)
	 * returns all the image frames of the thematic layer when the layer still isn't
	 * rendered or render the frame when a Advanced Style Theme use this proxy layer like
	 * refference layer.
	 */
	public FeatureSet queryInRect(TableDescHelper tableDesc, String[] columns,
			CoordSys coordSys, DoubleRect bounds, QueryParams queryParams) throws Exception { 

		// Every method expects an AdvancedStyleTableDescHelper; any other TableDescHelper fails
		// with ClassCastException.
		AdvancedStyleTableDescHelper tdh = (AdvancedStyleTableDescHelper)tableDesc;
		
		DataProvider dpRef = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		MapJ mapj = tdh.getMapj();

		// The helper's MapJ takes this query's coordinate system, bounds and device bounds before
		// any delegate query runs.
		mapj.setNumericCoordSys(coordSys);
		mapj.setBounds(bounds);
		mapj.setDeviceBounds(tdh.getDeviceBounds());

		FeatureSet fs = null;

		// If we are not rendering the advanced style THEME, we are rendering
		// one of its leaves, or one frame of a chain style, in any case of
		// recursion, we use the delegate and do nothing else.
		if (!isInRendering() && (!tdh.isRendering())) {

			// Plain delegation happens only when neither this provider nor the helper is flagged
			// as rendering. Either flag leads to the wrapped branch.
			fs = dpRef.queryInRect(tdhRef, columns, coordSys, bounds, queryParams);

		} else {

			// Here we are rendering the advanced style theme
			AbstractTableLayer layer = ((AbstractTableLayer)tdh.getLayerInterface());
            layer.getName();

            List<VisualDescription> stylesList = LayerOverrideUtil.getVisualDescsList(layer, tdh.getMapWrapper());

			List<FeatureSet> fsList = new ArrayList<FeatureSet>();

			// Creates a list of featureSet with the styles. If the -stylesList- is null,
			// then we have just the MapInfo's overlayed style, so we execute the a single
			// one query.

			if (stylesList != null) {
				// One delegate query runs per style entry, in list order, so three visual
				// descriptions give three feature sets. A null list gives exactly one.
				for (int i = 0; i < stylesList.size(); i++) {
					fs = dpRef.queryInRect(tdhRef, columns, coordSys, bounds, queryParams);
					//since queryInRect() is for image request, simply add into the fsList
					fsList.add(fs);						
				}
			} else {
				fs = dpRef.queryInRect(tdhRef, columns, coordSys, bounds, queryParams);
				fsList.add(fs);
			}

			// The wrapped result replaces the last delegate feature set held in fs.
			fs = wrapFeatureSet(tableDesc, fsList, queryParams);
		}

		return fs;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAtPoint(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAtPoint(TableDescHelper tableDesc, String[] columns,
			CoordSys coordSys, DoublePoint point, CoordSys pointCoordSys, QueryParams queryParams)
			throws Exception {
		DataProvider dpRef = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return dpRef.queryAtPoint(tdhRef, columns, coordSys, point, pointCoordSys, queryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.PrimaryKey[], com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByPrimaryKey(TableDescHelper tableDesc, String[] columns,
			CoordSys coordSys, PrimaryKey[] primaryKeys, QueryParams queryParams) throws Exception {
		DataProvider dpRef = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return dpRef.queryByPrimaryKey(tdhRef, columns, coordSys, primaryKeys, queryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRegion(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Geometry, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRegion(TableDescHelper tableDesc, String[] columns,
			CoordSys coordSys, Geometry region, QueryParams queryParams) throws Exception {
		DataProvider dpRef = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return dpRef.queryInRegion(tdhRef, columns, coordSys, region, queryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttribute(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Attribute, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttribute(TableDescHelper tableDesc, String[] columns,
			CoordSys coordSys, Attribute attribute, String attributeName, QueryParams queryParams)
			throws Exception {
		DataProvider dpRef = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return dpRef.queryByAttribute(tdhRef, columns, coordSys, attribute, attributeName, queryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#dispose()
	 */
	public void dispose() throws Exception {
		// we are the layer, no dispose to do.
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List, java.util.List, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttributes(TableDescHelper tableDesc, CoordSys coordSys,
			List columns, List attNames, List attOperators, List attValues, QueryParams queryParams)
			throws Exception {
		DataProvider dpRef = getRefDP(tableDesc);
		TableDescHelper tdhRef = getRefTDH(tableDesc);

		return dpRef.queryByAttributes(tdhRef, coordSys, columns, attNames, attOperators, attValues, queryParams);
	}

	public boolean isInRendering() {
		return inRendering;
	}
	
	/**
	 * When true, queryInRect always takes the wrapping branch, whatever the helper's own rendering
	 * flag says.
	 */
	public void setInRendering(boolean inRendering) {
		this.inRendering = inRendering;
	}
}
