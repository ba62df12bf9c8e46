/*
 * Builds the settings a map navigator page needs from a workspace: map extent, SRS name,
 * resolution limits, optional zoom and bounds limits, base layers, output image type, toolbar
 * tools and custom script and style files. All the work happens in the static create method. It
 * first gets a MapJ, either built fresh from the stored workspace's geoset or reused from a live
 * map instance. It then zooms that MapJ several times to measure resolutions and world bounds, and
 * finally restores the saved view. The rest of the class is getters and setters, and many of its
 * fields are written only inside create.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.navigator.ToolsGroupUtil;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapTool;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapConfig {
	private static final Log log = LogFactory.getLog(MapConfig.class);

	/**
	 * workspaceKey is read only when mapInstanceKey is null; otherwise the workspace comes from
	 * the stored MapWrapper. mapWidth and mapHeight become the device bounds, so every resolution
	 * below is map units per pixel of that size. Failures in the workspace lookup or in creating
	 * tool instances propagate to the caller. Bad zoom or bounds properties are caught and only
	 * clear the matching restriction.
	 */
	public static MapConfig create(String workspaceKey, String mapInstanceKey, int mapWidth, 
			int mapHeight, Locale locale, String format, Principal caller) throws Exception {
		log.debug(workspaceKey + ", " + mapWidth + ", " + mapHeight);
		Workspace workspace = null;
		MapJ mapj = null;
		MapConfig mapConfig = new MapConfig();
		mapConfig.caller = caller;
		// With no instance key, a new MapJ is placed at the geoset's stored center, zoom and zoom
		// unit, with the geoset's coordsys as both display and numeric coordsys.
		if (mapInstanceKey == null) {
			workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
			DoublePoint center = new DoublePoint(
					workspace.getGeoset().getCenter().getX(),
					workspace.getGeoset().getCenter().getY());
			CoordSys coordSys = CoordSys.createFromMapBasic(workspace.getGeoset().getCoordSys());
			mapj = new MapJ();
			mapj.setDisplayCoordSys(coordSys);
			mapj.setNumericCoordSys(coordSys);
			mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth, mapHeight));
			mapj.setCenter(center);
			mapj.setDistanceUnits(UnitFactory.createLinearUnit(workspace.getGeoset().getZoom().getUnit()));
			mapj.setZoom(workspace.getGeoset().getZoom().getZoom());
		} else {
			// A stored map's MapJ is changed in place: its numeric coordsys is set to its display
			// one and its device bounds are resized to the requested pixels. Recording the key
			// makes each tool below receive the wrapper and marks the result as not pooled.
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			workspace = mapWrapper.getWorkspace();
			mapj = mapWrapper.getMapJ();
			mapj.setNumericCoordSys(mapj.getDisplayCoordSys());
			mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth, mapHeight));
			mapConfig.setMapInstanceKey(mapInstanceKey);
		}
		
		// prepare layers
		List<Layer> layers = LayerBeansFactory.createLayers(workspace);
		
		// wcoordSys is the coordsys of the workspace as registered under its key, and it is the
		// source for the restricted bounds transform. coordSys is the target coordsys and is
		// replaced below when a base layer is active. Both start from the current workspace, so a
		// failed lookup leaves them equal and the transform then keeps the same coordsys.
		CoordSys wcoordSys = CoordSys.createFromMapBasic(workspace.getGeoset().getCoordSys());
		CoordSys coordSys = CoordSys.createFromMapBasic(workspace.getGeoset().getCoordSys());
		try {
			wcoordSys = CoordSys.createFromMapBasic(ServerWorkspaceFactory.get(workspace.getKey()).getGeoset().getCoordSys());
		} catch (Exception e) {
			// keep the coordsys of the current workspace
		}
    	
		BaseLayer baseLayer = BaseLayerFactory.getActiveBaseLayer(workspace);
		GoogleLayer googleLayer = BaseLayerFactory.getGoogleLayer(workspace);
		OSMLayer osmLayer = BaseLayerFactory.getOSMLayer(workspace);
		BingLayer bingLayer = BaseLayerFactory.getBingLayer(workspace);
		GeogratisLayer geogratisLayer = BaseLayerFactory.getGeogratisLayer(workspace);
		KMSLayer kmsLayer = BaseLayerFactory.getKMSLayer(workspace);
		// A base layer that is no longer valid clears every base layer, so none is published and
		// the map keeps the workspace coordsys.
		if(baseLayer!=null && !baseLayer.isStillValid()){
			baseLayer=null;
			googleLayer=null;
			osmLayer=null;
			bingLayer=null;
			geogratisLayer=null;
			kmsLayer=null;
		}
		// prepare baseLayers
		if (baseLayer != null) {
			// use the coordsys of the active KMS workspace, otherwise the Google one
			if(kmsLayer!=null && kmsLayer.isActive()){
				coordSys=CoordSys.createFromMapBasic(ServerWorkspaceFactory.
						get(kmsLayer.getWorkspaceKey()).getGeoset().getCoordSys());
			} else {
				coordSys= MapUtils.GOOGLE_COORDSYS;
			}
			// set the coordSys
			mapj.setDisplayCoordSys(coordSys);
			// Both display and numeric coordsys switch to the base layer's, so the extent,
			// resolutions and world bounds read below are in that coordsys.
			mapj.setNumericCoordSys(coordSys);
			mapConfig.setBaseLayer(baseLayer);
			mapConfig.setGoogleLayer(googleLayer);
			mapConfig.setOsmLayer(osmLayer);
			mapConfig.setBingLayer(bingLayer);
			mapConfig.setGeogratisLayer(geogratisLayer);
			mapConfig.setKmsLayer(kmsLayer);
			
			// Each alias lookup calls getName, so googleLayer, osmLayer, bingLayer and
			// geogratisLayer must all be non-null whenever baseLayer is, or this throws.
			mapConfig.setGoogleBaseLayerAlias(ToolConfig.getAlias(googleLayer.getName(), workspace));
			mapConfig.setOsmBaseLayerAlias(ToolConfig.getAlias(osmLayer.getName(), workspace));
			mapConfig.setBingBaseLayerAlias(ToolConfig.getAlias(bingLayer.getName(), workspace));
			mapConfig.setGeogratisLayerAlias(ToolConfig.getAlias(geogratisLayer.getName(), workspace));
			mapConfig.setBaselayerVisible(ToolConfig.isVisible("BaseMap", LayersDialogMapToolInfo.class, workspace));
		}

		String unit = workspace.getGeoset().getDisplayDistanceUnit();
		// The SRS name comes from coordSys after any base layer switch, so it matches the coordsys
		// of the extent written next.
		mapConfig.setSrs(CoordSysXMLCreator.constructSrsName(coordSys));
		mapConfig.setUnit(unit);
		// The extent is read from the current view, before the measuring zooms below change it.
		mapConfig.setXmin(mapj.getBounds().xmin);
		mapConfig.setYmin(mapj.getBounds().ymin);
		mapConfig.setXmax(mapj.getBounds().xmax);
		mapConfig.setYmax(mapj.getBounds().ymax);
		// The view and its units are saved here because the steps below re-zoom mapj only to
		// measure, and they are restored afterwards.
		DoubleRect view = mapj.getBounds();
		LinearUnit viewUnit = mapj.getDistanceUnits();
		// zoom_ref names a reference whose maximum zoom, in kilometres, gives the default
		// maxResolution: bounds width divided by pixel width. For example, bounds 2,000,000 units
		// wide on an 800-pixel map give 2500 units per pixel.
		String zoomRef = workspace.getProperty("zoom_ref", ConfigUtils.getDefaultZoomRef(workspace));
		mapj.setDistanceUnits(LinearUnit.kilometer);
		mapj.setZoom(ConfigUtils.getZoomRefMaxZoom(zoomRef));
		mapConfig.setMaxResolution((mapj.getBounds().xmax - mapj.getBounds().xmin) / mapj.getDeviceBounds().width());
		/** compute the max zoom */
		if (workspace.getProperty("zoom.max") != null
				&& !workspace.getProperty("zoom.max").equals("")) {
			// zoom.max with zoom.unit overrides maxResolution and also gives restrictedMaxZoom, a
			// GoogleUtils zoom level computed from zoom.max converted to metres and the map width.
			// A missing unit or a non-numeric value throws into the catch.
			try {
				mapj.setDistanceUnits(UnitFactory.createLinearUnit(workspace
						.getProperty("zoom.unit")));
				mapj.setZoom(Double.valueOf(workspace
						.getProperty("zoom.max")));
				mapConfig.setMaxResolution((mapj.getBounds().xmax - mapj
						.getBounds().xmin)
						/ mapj.getDeviceBounds().width());
				mapConfig.restrictedMaxZoom = GoogleUtils.getZoomLevel(UnitFactory
						.createLinearUnit(LinearUnit.meter.toString())
						.convert(
								Double.valueOf(workspace
										.getProperty("zoom.max")),
								UnitFactory.createLinearUnit(workspace
										.getProperty("zoom.unit"))),
						mapWidth);
			} catch (Exception ex) {
				// A null restrictedMaxZoom means the client gets no upper zoom limit.
				mapConfig.restrictedMaxZoom = null;
				log.debug("Error, zoom max properties not all set in project");
			}
		} else {
			mapConfig.restrictedMaxZoom = null;
		}
		// compute the world bounds at the world max zoom
		String zoomRef1 = "world";
		// The world extent is measured at the "world" reference's maximum zoom in kilometres, in
		// the coordsys set above.
		double maxZoom = ConfigUtils.getZoomRefMaxZoom(zoomRef1);
		mapj.setDistanceUnits(LinearUnit.kilometer);
		mapj.setZoom(maxZoom);
		mapConfig.worldXmin = mapj.getBounds().xmin;
		mapConfig.worldYmin = mapj.getBounds().ymin;
		mapConfig.worldXmax = mapj.getBounds().xmax;
		mapConfig.worldYmax = mapj.getBounds().ymax;
		
		/** process the restricted boundaries**/
		if (workspace.getProperty("bounds.xmin") != null
				&& !workspace.getProperty("bounds.xmin").equals("")) {
			try {	
				// Restricted bounds are stored in the workspace's registered coordsys and are
				// moved into the display coordsys. If any of the four properties is missing or not
				// numeric, Double.valueOf throws and all four are reset to null together.
				CoordTransform trans=new CoordTransform(wcoordSys
						,coordSys);
				DoublePoint boundsMin = new DoublePoint(
						Double.valueOf(workspace.getProperty("bounds.xmin")),
						Double.valueOf(workspace.getProperty("bounds.ymin")));				
				
				DoublePoint boundsMax = new DoublePoint(
						Double.valueOf(workspace.getProperty("bounds.xmax")),
						Double.valueOf(workspace.getProperty("bounds.ymax")));
				
				// forward rewrites the points in place, which is why boundsMin and boundsMax are
				// read again after these calls.
				trans.forward(boundsMin);
				trans.forward(boundsMax);
				mapConfig.restrictedXmin=boundsMin.x;
				mapConfig.restrictedYmin=boundsMin.y;
				mapConfig.restrictedXmax=boundsMax.x;
				mapConfig.restrictedYmax=boundsMax.y;	
			} catch (Exception ex) {
				log.debug("Error bounds not all set in project");
				mapConfig.restrictedXmin = null;
				mapConfig.restrictedYmin = null;
				mapConfig.restrictedXmax = null;
				mapConfig.restrictedYmax = null;
			}
		} else {
			mapConfig.restrictedXmin = null;
			mapConfig.restrictedYmin = null;
			mapConfig.restrictedXmax = null;
			mapConfig.restrictedYmax = null;
		}
		
		/** compute the minimum zoom */
		mapj.setDistanceUnits(LinearUnit.kilometer);
		// A 0.001 km zoom sets the default minResolution, which applies when zoom.min is absent or
		// invalid.
		mapj.setZoom(0.001);
		mapConfig.minResolution = (mapj.getBounds().xmax - mapj.getBounds().xmin) / mapj.getDeviceBounds().width();
		if (workspace.getProperty("zoom.min") != null
				&& !workspace.getProperty("zoom.min").equals("")) {
			try {
				// zoom.min mirrors the zoom.max handling: it sets minResolution and a GoogleUtils
				// zoom level from the same unit conversion. Failures null only restrictedMinZoom;
				// minResolution keeps its default.
				mapj.setDistanceUnits(UnitFactory.createLinearUnit(workspace
						.getProperty("zoom.unit")));
				mapj.setZoom(Double.valueOf(workspace
						.getProperty("zoom.min")));
				mapConfig.minResolution = (mapj.getBounds().xmax - mapj
						.getBounds().xmin)
						/ mapj.getDeviceBounds().width();
				mapConfig.restrictedMinZoom = GoogleUtils.getZoomLevel(UnitFactory
						.createLinearUnit(LinearUnit.meter.toString())
						.convert(
								Double.valueOf(workspace
										.getProperty("zoom.min")),
								UnitFactory.createLinearUnit(workspace
										.getProperty("zoom.unit"))),
						mapWidth);
			} catch (Exception ex) {
				log.debug("Error, zoom min properties not all set in project");
				mapConfig.restrictedMinZoom = null;
			}
		} else {
			mapConfig.restrictedMinZoom = null;
		}
		// a stored map keeps its view: the zooms above only measured the resolutions
		mapj.setDistanceUnits(viewUnit);
		// Units are restored before the bounds, so a stored map's MapJ gets its original extent
		// back. A display coordsys switched for a base layer is not reverted.
		mapj.setBounds(view);
		mapConfig.setMapWidth(mapWidth);
		mapConfig.setMapHeight(mapHeight);
		

		// The MIME type is the workspace property if set, else the format argument, else the
		// global raster.format setting.
		String mimeType =workspace.getProperty("output.image.mime.type",format);
		if (mimeType == null) {				
			mimeType = Tools.getString("raster.format");
		}
		mapConfig.setMimeType(mimeType);
		// if there is a baseLayer then use png for transparency
		if(baseLayer != null && !baseLayer.isTransparent()){
			// Both branches set image/png, so any active base layer overrides the MIME type chosen
			// above, transparent or not.
			mapConfig.setMimeType("image/png");			
		} else if (baseLayer != null && baseLayer.isTransparent()) {			
			mapConfig.setMimeType("image/png");
		}

		// Without navigator.template the template name is "base".
		mapConfig.templateName = workspace.getProperty("navigator.template", "base");
		
		// groupTools defaults to false; the groups list below is filled either way.
		mapConfig.useGroups = Boolean.parseBoolean(workspace.getProperty("groupTools", "false"));
		Class mapToolClass = null;
		// Each registered MapToolInfo class is created through its no-argument constructor. A tool
		// is included only when its flag matches navigator.type ("wsnav" needs base-navigator use,
		// "classic" needs advanced-navigator use) and tool.<path>.use is true. Any other
		// navigator.type includes no tools.
		Enumeration en = MapToolInfoFinder.getMapToolInfoFinder().getMapToolInfos();
		while (en.hasMoreElements()) {
			mapToolClass = (Class) en.nextElement();
			MapToolInfo mapToolInfo = (MapToolInfo) mapToolClass.newInstance();
			mapToolInfo.setLocale(locale);
			String type = workspace.getProperty("navigator.type", "classic");
			if ((mapToolInfo.isCanBeUsedInBaseNavigator() && type.equals("wsnav"))
					|| (mapToolInfo.isCanBeUsedInAdvancedNavigator() && type.equals("classic"))) {
				// checks if to display the tool or not
				if(!Boolean.parseBoolean(workspace.getProperty("tool." + mapToolInfo.getPath() + ".use", "false"))){
					continue;
				}
				// mapToolClass is reused here to hold the tool class named by the info, which is
				// then instantiated and given the workspace, caller and locale-set info.
				mapToolClass = mapToolInfo.getMapToolClass();
	
				MapTool mapTool= (MapTool) mapToolClass.newInstance();
				mapTool.setMapToolInfo(mapToolInfo);
				mapTool.setWorkspace(workspace);
				mapTool.setCaller(caller);
				// The wrapper is looked up from MapStore again for each included tool.
				if (mapInstanceKey != null) {
					mapTool.setMapWrapper(MapStore.getMapWrapper(mapInstanceKey));
				}
				
				// Tools go to lists by toolbar: none goes to otherItems, "navigation", "tools" and
				// "options" go to their own lists, and any other toolbar name drops the tool.
				// Tools on the tools bar also get a group id, and groups keeps each id once in
				// first-seen order.
				if (mapToolInfo.getToolbar() == null) {				
					mapConfig.otherItems.add(mapTool);
				} else {
					if (mapToolInfo.getToolbar().equals("navigation")) {
						mapConfig.navigationItems.add(mapTool);
					} else if (mapToolInfo.getToolbar().equals("tools")) {
						mapConfig.toolItems.add(mapTool);
						String group = ToolsGroupUtil.getToolInfoGroupId(workspace, mapToolInfo);
						mapTool.setGroup(group);
						if (!mapConfig.groups.contains(group)) {
							mapConfig.groups.add(group);
						}
					} else if (mapToolInfo.getToolbar().equals("options")) {
						mapConfig.optionItems.add(mapTool);
					}
				}
			}
		}
		// The folder sits under the filesHome setting. listFiles returns null when it is missing,
		// so the loop is skipped. Matching files are added as web paths relative to the files
		// home, in the order listFiles returns them.
		File customFolder =  new File(Tools.getString("filesHome") + "/ui/custom/navigator/custom");
		if (customFolder.listFiles() != null && customFolder.listFiles().length > 0) {
			for (File file : customFolder.listFiles()) {
				if (file.isFile() && file.getName().endsWith(".js")) {
					mapConfig.jsCustoms.add("ui/custom/navigator/custom/" + file.getName());
				}
				if (file.isFile() && file.getName().endsWith(".css")) {
					mapConfig.cssCustoms.add("ui/custom/navigator/custom/" + file.getName());
				}
			}
		}
		if (mapConfig.getMapInstanceKey() != null) {
			log.debug("wsnav will not be in pooled mode");
		}
		mapConfig.setLayers(layers);
		// hasSignature is true when the workspace has a scale signature.
		mapConfig.setHasSignature(WorkspaceUtils.hasScaleSignature(workspace) || WorkspaceUtils.hasScaleSignature(workspace));
		return mapConfig;
	}
	
	private Principal caller;
	private String srs;
	private String unit;
	private double minZoom;
	/**
	 * xmin, ymin, xmax and ymax hold the view extent taken before the measuring zooms, in the SRS
	 * given by srs.
	 */
	private double xmin;
	private double ymin;
	private double xmax;
	private double ymax;
	/**
	 * mapWidth and mapHeight are pixels and also define the device bounds used for every
	 * resolution.
	 */
	private int mapWidth;
	private int mapHeight;
	protected String mimeType;
	/**
	 * A non-null key means the config belongs to a stored map instance rather than a fresh one.
	 */
	protected String mapInstanceKey;
	/**
	 * The base layer fields are set only when an active, still valid base layer exists; otherwise
	 * they stay null.
	 */
	protected BaseLayer baseLayer;
	protected GoogleLayer googleLayer;
	protected OSMLayer osmLayer;
	protected BingLayer bingLayer;
	protected KMSLayer kmsLayer;
	protected GeogratisLayer geogratisLayer;
	protected boolean email;
	private List<Layer> layers;
	

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(double minZoom) {
		this.minZoom = minZoom;
	}

	public double getXmin() {
		return xmin;
	}

	public void setXmin(double xmin) {
		this.xmin = xmin;
	}

	public double getYmin() {
		return ymin;
	}

	public void setYmin(double ymin) {
		this.ymin = ymin;
	}

	public double getXmax() {
		return xmax;
	}

	public void setXmax(double xmax) {
		this.xmax = xmax;
	}

	public double getYmax() {
		return ymax;
	}

	public void setYmax(double ymax) {
		this.ymax = ymax;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	
	/**
	 * Prints the SRS name that constructSrsName, the call create uses for srs, returns for a fixed
	 * MapBasic coordsys string.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(CoordSysXMLCreator.constructSrsName(CoordSys.createFromMapBasic("CoordSys Earth Projection 12, 62, \"m\", 0")));
	}



	public String getMapInstanceKey() {
		return mapInstanceKey;
	}



	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}



	public BaseLayer getBaseLayer() {
		return baseLayer;
	}



	public void setBaseLayer(BaseLayer baseLayer) {
		this.baseLayer = baseLayer;
	}



	public GoogleLayer getGoogleLayer() {
		return googleLayer;
	}



	public void setGoogleLayer(GoogleLayer googleLayer) {
		this.googleLayer = googleLayer;
	}



	public OSMLayer getOsmLayer() {
		return osmLayer;
	}



	public void setOsmLayer(OSMLayer osmLayer) {
		this.osmLayer = osmLayer;
	}



	public BingLayer getBingLayer() {
		return bingLayer;
	}



	public void setBingLayer(BingLayer bingLayer) {
		this.bingLayer = bingLayer;
	}



	public KMSLayer getKmsLayer() {
		return kmsLayer;
	}



	public void setKmsLayer(KMSLayer kmsLayer) {
		this.kmsLayer = kmsLayer;
	}



	public GeogratisLayer getGeogratisLayer() {
		return geogratisLayer;
	}



	public void setGeogratisLayer(GeogratisLayer geogratisLayer) {
		this.geogratisLayer = geogratisLayer;
	}



	public boolean isEmail() {
		return email;
	}



	public void setEmail(boolean email) {
		this.email = email;
	}



	public List<Layer> getLayers() {
		return layers;
	}



	public void setLayers(List<Layer> layers) {
		this.layers = layers;
	}



	/**
	 * The maxBounds values are written only through their setters; create does not set them.
	 */
	public double getMaxBoundsXmax() {
		return maxBoundsXmax;
	}



	public void setMaxBoundsXmax(double maxBoundsXmax) {
		this.maxBoundsXmax = maxBoundsXmax;
	}



	public double getMaxBoundsXmin() {
		return maxBoundsXmin;
	}



	public void setMaxBoundsXmin(double maxBoundsXmin) {
		this.maxBoundsXmin = maxBoundsXmin;
	}



	public double getMaxBoundsYmax() {
		return maxBoundsYmax;
	}



	public void setMaxBoundsYmax(double maxBoundsYmax) {
		this.maxBoundsYmax = maxBoundsYmax;
	}



	public double getMaxBoundsYmin() {
		return maxBoundsYmin;
	}



	public void setMaxBoundsYmin(double maxBoundsYmin) {
		this.maxBoundsYmin = maxBoundsYmin;
	}
	
	/**
	 * create fills these lists by toolbar, and the getters return the lists themselves, not
	 * copies.
	 */
	private List<MapTool> toolItems = new ArrayList<MapTool>();
	private List<MapTool> optionItems = new ArrayList<MapTool>();
	private List<MapTool> navigationItems = new ArrayList<MapTool>();
	private List<MapTool> otherItems = new ArrayList<MapTool>();
	private double maxBoundsYmax;
	private double maxBoundsYmin;
	private double maxBoundsXmax;
	private double maxBoundsXmin;
	public List<MapTool> getToolItems() {
		return toolItems;
	}
	public List<MapTool> getOptionItems() {
		return optionItems;
	}
	public List<MapTool> getNavigationItems() {
		return navigationItems;
	}
	public List<MapTool> getOtherItems() {
		return otherItems;
	}
	
	/**
	 * Relative paths of the .css and .js files found in the custom navigator folder.
	 */
	private List<String> cssCustoms = new ArrayList<String>();
	private List<String> jsCustoms = new ArrayList<String>();
	
	public List<String> getCssCustoms() {
		return cssCustoms;
	}
	public List<String> getJsCustoms() {
		return jsCustoms;
	}

	/**
	 * Distinct group ids of tools on the tools bar, in first-seen order.
	 */
	private List<String> groups = new ArrayList<String>();
	public List<String> getGroups() {
		return groups;
	}
	private boolean useGroups = false;
	/**
	 * The world extent at the "world" reference's maximum zoom, in the SRS given by srs.
	 */
	private double worldYmax;
	private double worldYmin;
	private double worldXmax;
	private double worldXmin;
	private String templateName;
	/**
	 * Resolutions are map units per pixel: minResolution comes from the smallest zoom and
	 * maxResolution from the largest.
	 */
	private double minResolution;
	private double maxResolution;
	/**
	 * The restricted bounds are boxed so that null can mean no restriction; create sets all four
	 * or none.
	 */
	private Double restrictedXmin;
	private Double restrictedXmax;
	private Double restrictedYmin;
	private Double restrictedYmax;
	/**
	 * Zoom levels from GoogleUtils.getZoomLevel, or null when the matching zoom.min or zoom.max
	 * property is absent or invalid.
	 */
	private Integer restrictedMinZoom;
	private Integer restrictedMaxZoom;
	/**
	 * Display names looked up through ToolConfig, set only when a base layer is active.
	 */
	private String googleBaseLayerAlias;
	private String osmBaseLayerAlias;
	private String bingBaseLayerAlias;
	private String geogratisLayerAlias;
	private boolean hasSignature;
	/**
	 * Set only when a base layer is active, from the BaseMap entry of the layers dialog; otherwise
	 * it stays false.
	 */
	private boolean baselayerVisible;
	public boolean isUseGroups() {
		return useGroups;
	}
	public double getWorldYmax() {
		return worldYmax;
	}
	public double getWorldYmin() {
		return worldYmin;
	}
	public double getWorldXmax() {
		return worldXmax;
	}
	public double getWorldXmin() {
		return worldXmin;
	}
	public void setTemplateName(String templateName){
		this.templateName = templateName;
	}
	public String getTemplateName(){
		return templateName;
	}



	public double getMinResolution() {
		return minResolution;
	}



	public void setMinResolution(double minResolution) {
		this.minResolution = minResolution;
	}



	public double getMaxResolution() {
		return maxResolution;
	}



	public void setMaxResolution(double maxResolution) {
		this.maxResolution = maxResolution;
	}



	public Double getRestrictedXmin() {
		return restrictedXmin;
	}



	public void setRestrictedXmin(Double restrictedXmin) {
		this.restrictedXmin = restrictedXmin;
	}



	public Double getRestrictedXmax() {
		return restrictedXmax;
	}



	public void setRestrictedXmax(Double restrictedXmax) {
		this.restrictedXmax = restrictedXmax;
	}



	public Double getRestrictedYmin() {
		return restrictedYmin;
	}



	public void setRestrictedYmin(Double restrictedYmin) {
		this.restrictedYmin = restrictedYmin;
	}



	public Double getRestrictedYmax() {
		return restrictedYmax;
	}



	public void setRestrictedYmax(Double restrictedYmax) {
		this.restrictedYmax = restrictedYmax;
	}



	public Integer getRestrictedMinZoom() {
		return restrictedMinZoom;
	}



	public void setRestrictedMinZoom(Integer restrictedMinZoom) {
		this.restrictedMinZoom = restrictedMinZoom;
	}



	public Integer getRestrictedMaxZoom() {
		return restrictedMaxZoom;
	}



	public void setRestrictedMaxZoom(Integer restrictedMaxZoom) {
		this.restrictedMaxZoom = restrictedMaxZoom;
	}



	public String getGoogleBaseLayerAlias() {
		return googleBaseLayerAlias;
	}



	public void setGoogleBaseLayerAlias(String googleBaseLayerAlias) {
		this.googleBaseLayerAlias = googleBaseLayerAlias;
	}



	public String getOsmBaseLayerAlias() {
		return osmBaseLayerAlias;
	}



	public void setOsmBaseLayerAlias(String osmBaseLayerAlias) {
		this.osmBaseLayerAlias = osmBaseLayerAlias;
	}



	public String getBingBaseLayerAlias() {
		return bingBaseLayerAlias;
	}



	public void setBingBaseLayerAlias(String bingBaseLayerAlias) {
		this.bingBaseLayerAlias = bingBaseLayerAlias;
	}



	public String getGeogratisLayerAlias() {
		return geogratisLayerAlias;
	}



	public void setGeogratisLayerAlias(String geogratisLayerAlias) {
		this.geogratisLayerAlias = geogratisLayerAlias;
	}



	public boolean isHasSignature() {
		return hasSignature;
	}



	public void setHasSignature(boolean hasSignature) {
		this.hasSignature = hasSignature;
	}



	public boolean isBaselayerVisible() {
		return baselayerVisible;
	}



	public void setBaselayerVisible(boolean baselayerVisible) {
		this.baselayerVisible = baselayerVisible;
	}
}
