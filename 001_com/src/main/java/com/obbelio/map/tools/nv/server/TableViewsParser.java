package com.obbelio.map.tools.nv.server;

import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.nv.NamedView;
import com.obbelio.map.util.GoogleUtils;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table Named View generator.  Certain tables may be identified as
  * containing named views.  These rectangular bounding boxes are used
  * to determine the view parameters.
 */

public class TableViewsParser {

    /**
     * Logger is used only to record why reading the table failed before the fallback to manual
     * views.
     */
    private static final Log log = LogFactory.getLog(TableViewsParser.class);
	private MapWrapper mapWrapper = null;
	private String tableName = null;
	private String columnName = null;
	
	/**
	 * Named View derivation is based on a single rectangle extents table.
	 * @param mapWrapper The map wrapper holding the workspace and the MapJ
	 * @param tableName The table which holds the extents
	 * @param columnName The column which holds the view names
	 */
	public TableViewsParser(MapWrapper mapWrapper, String tableName, String columnName){
		this.mapWrapper = mapWrapper;
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/**
	 * Named views are searched in two modes:
	 * - in the case in which the table is present in the workspace the named views
	 *   are retrieved directly from the table.
	 * - in the case in which the table is NOT present in the workspace a temporary MapJ is 
	 *   created in order to load the named views. This happens when a named view is
	 *   extracted from a table which is not used as "layer" for the displayed workspace.
	 * If reading the table fails, the workspace is switched to manual named views and
	 * those are returned instead.
	 * @return the list of Named Views
	 * @throws Exception when an unrecoverable error occurs
	 */
	public List<NamedView> getNamedViews() throws MapException, Exception{

		Workspace workspace = mapWrapper.getWorkspace();

		// load all the rectangles from table in a List of NamedViews
		List<NamedView> nvList = new ArrayList<NamedView>();
		FeatureSet fs = null;
		try {
			FeatureLayer layer = null;

			// The layer is looked up by name in the workspace, but MapJ keys its layers by the
			// layer ID as a string.
			LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByName(tableName);
			if (li != null) {
				layer =  mapWrapper.getMapJ().getLayers().getLayer(String.valueOf(li.getLayerID()));				
			} else {
				//
				//  load the table into an empty MapJ with the same coordinate settings
				//
				MapJ mapj = new MapJ();
				// The temporary MapJ copies the coordinate settings so the table's bounds come out
				// in the same numeric system as the displayed map.
				mapj.setNumericCoordSys(mapWrapper.getMapJ().getNumericCoordSys());
				mapj.setDisplayCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
				mapj.setDeviceBounds(mapWrapper.getMapJ().getDeviceBounds());
				mapj.setDistanceUnits(mapWrapper.getMapJ().getDistanceUnits());
				layer = TabLoaderFactory.createTabLoader(
						mapWrapper.getWorkspace().getTable(tableName)).load(mapj, "x");		
			}

			List<String> list = new ArrayList<String>();
			list.add(columnName);
			// Only the name column is requested, so attribute 0 in extractNameView is always that
			// column.
			fs = layer.searchAll(list, QueryParams.GEOM_ONLY_PARAMS);
			for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
				NamedView nv = extractNameView(f);
				// At most 501 views are kept. The limit applies in table order, because sorting by
				// name happens afterwards.
				if(nvList.size() == 501){
					break;
				}
				nvList.add(nv);
			}
		} catch (Exception e) {
			//
			//  on any error switch to manual mode and return the manual named views
			//
			log.debug("", e);
			// The mode change is saved to the workspace properties, so it outlasts this call.
			WorkspaceProperties properties = workspace.getProperties();
			properties.setProperty("named_view.mode", "manual");
			properties.saveProperties();
			return getManualNamedViews(workspace);
		} finally {
			// The feature set is disposed even when the manual fallback is returned.
			if (fs != null) {
				fs.dispose();
			}
		}

		Collections.sort(nvList, new NamedViewsSortByName());

		BaseLayer baseLayer = BaseLayerFactory.getActiveBaseLayer(workspace);
		if (baseLayer != null && baseLayer.getBaseLayerType().equals(BaseLayer.BASE_LAYER_TYPE_TILED) && baseLayer.isStillValid() ) {
			MapJ mapj = mapWrapper.getMapJ();

			//
			// use the display coordinate system as numeric coordinate system
			//
			// The caller's numeric coordinate system and distance unit are restored after the loop.
			CoordSys coordSysBackup = mapj.getNumericCoordSys();
			mapj.setNumericCoordSys(mapj.getDisplayCoordSys());
			LinearUnit backup = mapj.getDistanceUnits();
			mapj.setDistanceUnits(LinearUnit.meter);

			for (NamedView nv: nvList) {
				DoubleRect dr = new DoubleRect(nv.getXmin().doubleValue(), nv.getYmin().doubleValue(), nv.getXmax().doubleValue(), nv.getYmax().doubleValue());

				//
				//  extreme case in which height or width is 0
				//
				if (dr.height() == 0 || dr.width() == 0) {
					continue;
				}

				// This moves the shared map's view, which is left at the last processed view.
				mapj.setBounds(dr);
				// The zoom is snapped to the closest bigger tile zoom for the device width. The
				// extents are then re-read so the stored view matches that tile level.
				double correctedZoom = GoogleUtils.getClosestBiggerZoom(mapj.getZoom(), mapj.getDeviceBounds().width());
				mapj.setZoom(correctedZoom);
				nv.setXmin(mapj.getBounds().xmin);
				nv.setYmin(mapj.getBounds().ymin);
				nv.setXmax(mapj.getBounds().xmax);
				nv.setYmax(mapj.getBounds().ymax);
			}

			mapj.setDistanceUnits(backup);
			mapj.setNumericCoordSys(coordSysBackup);
		}
		return nvList;
	}

	/**
	 * Reads views named named_view.1, named_view.2, and so on. Reading stops at the first number
	 * with no description. A missing zoom, longitude or latitude makes parseDouble throw.
	 */
	private List<NamedView> getManualNamedViews(Workspace workspace) throws MapException, Exception {
		GetPropertiesCommand nvCmd = new GetPropertiesCommand();
		nvCmd.reset();
		nvCmd.setWorkspace(workspace);
		nvCmd.execute();

		Properties nvProperties = nvCmd.getProperties();

		MapJ mapJ = mapWrapper.getMapJ();
		CoordSys actualCoordSys = mapJ.getNumericCoordSys();
		LinearUnit actualLinearUnit = mapJ.getDistanceUnits();

		List<NamedView> nvs = new ArrayList<NamedView>();

		int c = 1;
		while (nvProperties.getProperty("named_view." + c + ".description") != null) {

			// This is set on every pass because the map's own settings are restored at the end of
			// each pass.
			mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
			mapJ.setDistanceUnits(LinearUnit.kilometer);

			String name = nvProperties.getProperty("named_view." + c + ".description");
			try {
			Double zoom = Double.parseDouble(nvProperties.getProperty("named_view." + c + ".zoom"));
			Double lon = Double.parseDouble(nvProperties.getProperty("named_view." + c + ".longitude"));
			Double lat = Double.parseDouble(nvProperties.getProperty("named_view." + c + ".latitude"));

			DoublePoint dp = new DoublePoint(lon.doubleValue(), lat.doubleValue());
			// The zoom is taken in kilometers, and the center is longitude/latitude.
			mapJ.setZoomAndCenter(zoom, dp);
			} finally {

			// Bounds are read after restoring, so the extents are in the map's own numeric system.
			// The map view is left at the last view.
			mapJ.setNumericCoordSys(actualCoordSys);
			mapJ.setDistanceUnits(actualLinearUnit);
			}

			NamedView nv = new NamedView();
			nv.setName(name);
			nv.setXmax(mapJ.getBounds().xmax);
			nv.setXmin(mapJ.getBounds().xmin);
			nv.setYmax(mapJ.getBounds().ymax);
			nv.setYmin(mapJ.getBounds().ymin);
			nvs.add(nv);
			c++;
		}
		Collections.sort(nvs, new NamedViewsSortByName());

		return nvs;
	}

	/**
	 * Produces a named view object from a feature
	 * @param feature the mapj internal object used to hold geometry and attributes
	 * @return named view
	 * @throws Exception
	 */
	private NamedView extractNameView(Feature feature) throws Exception {
		NamedView nv = new NamedView();
		Geometry geom = feature.getGeometry();

		// name from the first attribute, extents from the geometry bounds
		nv.setName(feature.getAttribute(0).getString());
		nv.setXmax(geom.getBounds().xmax);
		nv.setXmin(geom.getBounds().xmin);
		nv.setYmax(geom.getBounds().ymax);
		nv.setYmin(geom.getBounds().ymin);

		return nv;
	}
}
