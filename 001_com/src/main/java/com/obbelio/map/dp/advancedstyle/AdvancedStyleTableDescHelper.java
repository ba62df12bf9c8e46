/*
 * Serves as the table description helper for an advanced-style layer by passing table metadata
 * queries on to a reference feature layer that is loaded once on demand. The layer is found by
 * looking up the layer ID in the map wrapper's geoset. Its workspace table is then loaded through
 * a tab loader into a private MapJ and cached. Table name, columns, rendition types, coordinate
 * system and key columns all come from that layer's own helper.
 */
package com.obbelio.map.dp.advancedstyle;

import com.obbelio.map.loader.TabLoader;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdvancedStyleTableDescHelper implements TableDescHelper {

	private static Log log = LogFactory.getLog(AdvancedStyleTableDescHelper.class);
	private MapJ mapj;
	private Table table;

	private AdvancedStyleDataProviderHelper dpHelper;
	
	private FeatureLayer baseFeatureLayer;
	private boolean rendering = false; 

	/**
	 * The cast throws ClassCastException if the helper passed in is not an
	 * AdvancedStyleDataProviderHelper.
	 */
	public AdvancedStyleTableDescHelper(DataProviderHelper dataProviderHelper) {
		this.dpHelper = (AdvancedStyleDataProviderHelper) dataProviderHelper;  
	}
	
	/**
	 * Leaves dpHelper null, so any method here that reads the map wrapper or layer name throws
	 * NullPointerException.
	 */
	public AdvancedStyleTableDescHelper (){
		
	}
	
	
	public MapWrapper getMapWrapper(){
		return this.dpHelper.mapWrapper;
	}

	public FeatureLayer getRefLayer() {
		
		
		// Loading happens only while the cache is empty; on failure the error is logged and the
		// field stays null, so the next call tries again.
		if (baseFeatureLayer == null) {
			try {
				
				
				// A fresh MapJ is made on each load attempt and kept in mapj, which getMapj
				// returns.
				mapj = new MapJ();
				
				// The layer's name selects the workspace table, while the layer ID becomes the
				// name of the loaded layer.
				String tableName = getLayerInterface().getName();
				TabLoader loader = TabLoaderFactory.createTabLoader(dpHelper.mapWrapper.getWorkspace().getTable(tableName));
				baseFeatureLayer = loader.load(mapj, this.dpHelper.getLayerName());

			} catch (Exception ex) {
				log.error("getBaseFeatureLayer: " + ex.getMessage(), ex);
			}
		}
		return baseFeatureLayer;
	}

	
	public Workspace getWorkspace() {
		return dpHelper.mapWrapper.getWorkspace();
	}

	public DoubleRect getDeviceBounds(){
		DoubleRect rect = null;
		dpHelper.mapWrapper.getMapJ().getDeviceBounds();

		return dpHelper.mapWrapper.getMapJ().getDeviceBounds();
	
	}
	
	public LayerInterface getLayerInterface() {
		
		return dpHelper.mapWrapper.getWorkspace().getGeoset().findLayerByID(dpHelper.getLayerName());
	}
	
	public String getMapInstanceKey(){
		return this.dpHelper.getMapInstanceKey();
	}
	
	public String getLayerId(){
		return this.dpHelper.getLayerName();
	}

	public String getSpatialColumn() {
		return getRefTdh().getSpatialColumn();
	}

	public String getRenditionColumn() {
		return getRefTdh().getRenditionColumn();
	}

	public RenditionType getRenditionType() {
		return getRefTdh().getRenditionType();
	}

	@Override
	public String getLabelRenditionColumn() {
		return getRefTdh().getLabelRenditionColumn();
	}

	@Override
	public RenditionType getLabelRenditionColumnType() {
		return getRefTdh().getLabelRenditionColumnType();
	}

	@Override
	public String getTableName() {
		return getRefTdh().getTableName();
	}


	@Override
	public CoordSys getCoordSys() {
		return getRefTdh().getCoordSys();
	}


	@Override
	public String[] getPrimaryKeyColumns() {
		return getRefTdh().getPrimaryKeyColumns();
	}

	/**
	 * Each delegating getter goes through here, so the first metadata query triggers loading the
	 * reference layer.
	 */
	TableDescHelper getRefTdh() {
		return getRefLayer().getTableDescHelper();
	}

	DataProviderHelper getDataProviderHelper() {
		return dpHelper;
	}


	TableInfo getTableInfo() throws Exception {
		return getRefLayer().getTableInfo();
	}
	
	public DataProvider getRefDataProvider() {
		return null;
	}

	/**
	 * Returns the local MapJ object used to load the reference layer.
	 */
	public MapJ getMapj() {
		return this.mapj;
	}
	
	/**
	 * Only stores the flag; within this class it is read back solely by isRendering.
	 */
	public void setRendering(boolean rendering) {
		this.rendering = rendering;
	}

	public boolean isRendering() {
		return rendering;
	}
	
}
