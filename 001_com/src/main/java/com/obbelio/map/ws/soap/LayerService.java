/*
 * Exposes remote operations on a map instance held in MapStore and looked up by its key: feature
 * searches that return feature sets as XML or JSON text, theme and label overrides, zoom ranges,
 * visibility, layer order, zooming to a layer and joining data tables into new layers. Most
 * methods follow one path: resolve the MapWrapper, find the LayerInterface in the workspace
 * geoset, then fetch the matching MapJ FeatureLayer, whose key is the layer id as a string.
 * Failures are logged and rethrown as RemoteException with the original exception as cause.
 * Several methods lock the MapWrapper while they swap the map's numeric coordinate system or fit
 * its bounds, and restore the saved settings in a finally block. The container must call init
 * before the session-based bind, because that method reads the HTTP session from the stored
 * endpoint context.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.browse.server.AddSelection;
import com.obbelio.map.tools.joindata.JoinCommand;
import com.obbelio.map.tools.joindata.Link;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.map.ws.LayerFacade;
import com.obbelio.map.ws.http.ServiceHttpSession;
import com.obbelio.map.ws.util.FeatureSetUtils;
import com.obbelio.map.ws.util.FeatureSetXMLWriter;
import com.obbelio.map.ws.util.LabelUtils;
import com.obbelio.map.ws.util.MoveLayerCommand;
import com.obbelio.map.ws.util.PieChart;
import com.obbelio.map.ws.util.WORThemeLoader;
import com.obbelio.map.ws.util.WSUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.graphics.Rendition;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleArrayCache;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.RoundOff;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no per-map state: each call finds its map through MapStore. The only instance field is the
 * endpoint context set by init, and the only mutable static is the circle id counter.
 */
public class LayerService implements ServiceLifecycle, Remote {
    private static final Log log = LogFactory.getLog(LayerService.class);
	static final Color startColor = new Color(250, 248, 236);
    static final Color endColor = new Color(128, 113, 30);
    static final RoundOff pointOne = new RoundOff(new Attribute(0.1));
    /**
     * Assigned by init and read only by the bind overload that takes no session id, to get the
     * caller's HttpSession. It stays null until init runs.
     */
    ServletEndpointContext endpointContext;
    /**
     * Shared by every instance and advanced only through nextUniqueId, so each circle drawn on an
     * annotation layer gets its own primary key.
     */
    private static int uniqueId;
    /**
     * Passed as the resolution argument to createCircularRegion, while ISO_DISTANCE below is
     * passed as its first argument.
     */
    private static int RESOLUTION = 100;
	private static int ISO_DISTANCE = 0;
	@SuppressWarnings("unused")
	private static int SCREEN_CIRCLE = 1;

    /**
     * Nothing is acquired in init, so there is nothing to release here.
     */
    public void destroy() {
    }

    public void init(Object context) throws ServiceException {
        // The cast requires the JAX-RPC container to pass a ServletEndpointContext. Any other
        // object fails here with a ClassCastException.
        endpointContext = (ServletEndpointContext) context;
    }

    public String createPieChart(String mapInstanceKey, String layerId, List columnNames, String title) throws RemoteException {
        // PieChart does the work and this method only wraps its failures. The string returned is
        // whatever addPieChartTheme produces for this map instance.
        PieChart pieChart = new PieChart(layerId, columnNames, title);
        try {
            return pieChart.addPieChartTheme(mapInstanceKey);
        } catch (Exception e) {
            throw new RemoteException("Error creating pie chart.", e);
        }
    }

    /**
     * @param mapInstanceKey
     * @param layerID
     * @param themeDefinition
     * @throws RemoteException
     */
    public void addTheme(String mapInstanceKey, String layerID, String themeDefinition) throws RemoteException {
    	log.debug("WebServices, LayerService.addTheme: "+mapInstanceKey+", "+layerID+", "+themeDefinition);
        try {
            // An unknown key throws inside the try, so the caller receives a RemoteException with
            // the "Unable to add thematic" message rather than a bare RuntimeException.
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            if (mapWrapper == null) {
                throw new RuntimeException("mapInstanceKey Invalid");
            }
            // WORThemeLoader parses the theme definition text and attaches the resulting theme to
            // the layer with the given id on this map.
            WORThemeLoader loader = new WORThemeLoader(mapWrapper);
            loader.load(themeDefinition, layerID);
        } catch (Exception e) {
        	log.error("Unable to add thematic", e);
            throw new RemoteException("Unable to add thematic", e);
        }

    }

    /**
     * @param mapInstanceKey
     * @param layerID
     * @param columns
     * @param x
     * @param y
     * @param geometry
     * @return FeatureSet in XML format
     * @throws RemoteException
     */
    public String searchAtPoint(String mapInstanceKey, String layerID, String[] columns,
                                double x, double y, boolean geometry) throws RemoteException {
    	log.debug("WebServices, LayerService.searchAtPoint: "+mapInstanceKey+", "+layerID+", "+columns+", "+x+", "+y+", "+geometry);
    	// Passing a null SRS means the point is read in the map's current numeric coordinate
    	// system, and the map's settings are left unchanged.
    	return searchAtPoint(mapInstanceKey, layerID, columns, x, y, geometry, null);
    }
    
    /**
     *  Added to make the client able to send the coordSys associated to the x y  
     * @param mapInstanceKey
     * @param layerID
     * @param columns
     * @param x
     * @param y
     * @param pointSRS the srs of point (x,y)
     * @param geometry
     * @return FeatureSet in XML format
     * @throws RemoteException
     */
    public String searchAtPoint(String mapInstanceKey, String layerID, String[] columns,
            double x, double y, boolean geometry, String pointSRS) throws RemoteException {
    	log.debug("WebServices, LayerService.searchAtPoint: "+mapInstanceKey+", "+layerID+", "+columns+", "+x+", "+y+", "+pointSRS+", "+geometry);
    	String fsXML = "<MIFeatureSet/>";
    	
    	// Stays null unless a point SRS is given. The finally block restores the coordinate system
    	// only when this is non-null, so a query without an SRS never changes the map.
    	CoordSys numCoordSys = null;    	
    	try {
    		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
    		// Holding the wrapper's monitor for the whole query keeps other locked methods on this
    		// map from seeing the temporarily swapped coordinate system. The inner block on the
    		// same object only re-enters this monitor. A null wrapper fails here with a
    		// NullPointerException, which the outer catch wraps.
    		synchronized (mapWrapper) {
    		try {
    		if (pointSRS != null) {
    			synchronized (mapWrapper) {
    				// The map's own numeric coordinate system is saved before it is replaced, so
    				// it can be put back after the search.
    				numCoordSys = mapWrapper.getMapJ().getNumericCoordSys();   
					// If the SRS string cannot be turned into a CoordSys, the failure happens
					// before the map is changed. The finally block then writes back the value just
					// saved, which is the same one.
					CoordSys pointCoordSys = CoordSysFactory.createCoordSys(pointSRS);
					log.debug("CoordSys for query: "+pointCoordSys.toMapBasicString()+" "+pointCoordSys.getSrsName());
					// set the Map's coordsys to the queried point's coordsys ..
					mapWrapper.getMapJ().setNumericCoordSys(pointCoordSys);
				}				
			}
			MapJ mapJ = mapWrapper.getMapJ();
	        // The geoset holds the workspace's layer model. Its numeric layer id, turned into a
	        // string, is the key of the rendering layer in MapJ.
	        LayerInterface li = mapWrapper.getWorkspace().getGeoset()
	                .findLayerByID(layerID);
	        if (li == null)
	            throw new RemoteException("Layer not found in geoset: " + layerID);
	        log.debug("Layer id: " + li.getLayerID());
	        Layers layers = (Layers) mapJ.getLayers();
	        FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
	
	        DoublePoint dp = new DoublePoint(x, y);
	        // The caller's geometry flag decides whether the returned features carry geometry.
	        // Every other query option is off.
	        QueryParams qp = new QueryParams(SearchType.SEARCH_AT_POINT,
	                geometry, false, false, false, false);
	        List columnList = new ArrayList();
			// A null array means every column of the layer's table, in table order. An empty array
			// yields an empty column list, so no attribute columns are requested.
			if (columns==null) {
				// no columns given = all columns
				TableInfo ti = layer.getTableInfo();
				int nbCols = ti.getColumnCount();
				for (int i=0; i<nbCols; i++) {
					columnList.add(ti.getColumnName(i));
				}
			} else {
				for (int i = 0; i < columns.length; i++) {
					columnList.add(columns[i]);
				}
			}
	
	        // The search runs in whatever numeric coordinate system is active at this point, which
	        // is the SRS-derived one when pointSRS was given.
	        FeatureSet fs = layer.searchAtPoint(columnList, dp,qp);
	        try {

	        // Write in XML output
            fsXML = FeatureSetUtils.createFeatureSetXML(fs, fs.getTableInfo());
	        } finally {
	        	// The feature set is released even if building the XML throws, so the underlying
	        	// cursor is freed on both paths.
	        	fs.dispose();
	        }
    		} finally {
	        	// Restoring happens while the lock is still held, so no other locked caller ever
	        	// sees the point's coordinate system left on the map.
	        	if (numCoordSys != null) {
	        		mapWrapper.getMapJ().setNumericCoordSys(numCoordSys);
	        	}
    		}
    		}
            
        } catch (Exception e) {
            // Every failure, including a layer that cannot be found, reaches the client under this
            // one message, with the detail kept in the cause.
            log.error("Unable to search at point: "+x+", "+y+" in layer: " + layerID, e);
            throw new RemoteException("Unable to search at point: ", e);
        }
		return fsXML;
    }

	/**
	 * Searches the features of a layer intersecting a polygon.
	 * 
	 * @param mapInstanceKey
	 * @param points x0,y0,x1,y1,...,xn,yn double array holding a series of x,y coordinates
	 * @param layerName
	 * @param columns Columns to return
	 * @param force makes the layer selectable before searching
	 * @param show draws the region on the annotation layer
	 * @return FeatureSet in XML format
	 * @throws RemoteException
	 */
    public String searchWithinRegion(String mapInstanceKey, double[] points, String layerName, String[] columns, boolean force, boolean show) throws RemoteException {
    	log.debug("searchWithinRegion: "+ mapInstanceKey +", "+layerName+", points length: "+points.length);
    	String features = "";
		// The helper rejects a null or unknown key with a RemoteException. This call sits outside
		// the try, so that exception reaches the caller unwrapped.
		MapWrapper mapWrapper = this.getMapWrapper(mapInstanceKey);
		try {
			synchronized (mapWrapper) {
				MapJ mapJ = mapWrapper.getMapJ();
				LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName);
			    
			    // The geoset lookup is by display name, but the MapJ layer is then fetched by the
			    // numeric id as a string.
			    String layerId = li.getLayerID()+"";
			    FeatureLayer layer = (FeatureLayer)mapJ.getLayers().get(layerId);
			    log.info("Layer id: "+layerId+" name: "+layer.getName());
			    log.info("Layer is selectable: "+layer.isSelectable()+" force: "+force);
			    // force can only switch selectability on. Passing false leaves the layer's current
			    // setting as it is rather than clearing it.
			    if (force) layer.setSelectable(force);
			    
				List columnList = new ArrayList();
				log.debug(java.util.Arrays.deepToString(columns));
				// Unlike searchAtPoint, there is no fallback to all columns here: the requested
				// names are copied in order.
				for (int i=0; i<columns.length; i++) {
					columnList.add(columns[i]);
				}
				
				// points holds interleaved x,y values, so 10 doubles describe 5 vertices.
				log.info("searchWithinRegion number of points: "+points.length/2);
					
				// The value 1 is both the first attribute and the primary key of the search
				// region. Every region drawn by this method therefore shares key 1, which is why
				// show first removes any earlier feature with that key.
				Attribute[] attributes = {new Attribute(1), new Attribute("")};

				log.info("Numeric "+mapJ.getNumericCoordSys().createMapBasicString()+" display "+mapJ.getDisplayCoordSys().createMapBasicString());
				// The region is built by the map's own feature factory, with a fixed MapBasic
				// style used when it is drawn on the annotation layer.
				Feature feature = mapJ.getFeatureFactory().createRegion(points, RenditionFactory.createFromMapBasic("Pen (1,2,0)  Brush (15,16777168)"), null, attributes, new PrimaryKey(attributes[0]));
				Geometry geometry = feature.getGeometry();
				VectorGeometry vGeometry = (VectorGeometry) geometry;
				PointListImpl[] transformedPLS = new PointListImpl[vGeometry
				.getPointListCount()];
				log.debug("The region parameter is composed of "
					+ transformedPLS.length + " pointlists (rings)");
				for (int i = 0; i < transformedPLS.length; ++i) {
					PointList pointList = vGeometry.getNextPointList();
					
					int numPoints = pointList.getPointCount();

					double[] dpoints = new double[numPoints * 2];

					pointList.getNextPoints(dpoints, 0, numPoints);

					transformedPLS[i] = new PointListImpl(dpoints);
				}
				
				FeatureSet fs = null;

				// The second argument, which carries the geometry flag in searchAtPoint, is false
				// here, so the results come back without geometry.
				QueryParams qparams = new QueryParams(SearchType.partial,
						false, false, false, false, false);
				try {
					log.info("searchWithinRegion units: "+mapJ.getDistanceUnits().getAbbreviation());
					
					// Drawing the region is best effort. Failing to remove the old one or to add
					// the new one is only logged and never stops the search.
					if (show) {
						FeatureLayer lay = mapWrapper.getAnnotationLayer();
						try {
							lay.removeFeature(new PrimaryKey(attributes[0]));
						} catch (Exception e) {
							log.error("No feature to remove: "+e.getMessage());
						}
						try {
							log.info("adding to AnnotationLayer: "+lay.getName());
							lay.addFeature(feature);
						} catch (Exception e) {
							log.error("addFeature error: "+e.getMessage());
						}
					}
						
					// The search uses the geometry of the region feature built above.
					fs = layer.searchWithinRegion(columnList, geometry, qparams);

					log.info("Got searchWithinRegion FeatureSet.");
					
					features = FeatureSetUtils.createFeatureSetXML(fs, fs.getTableInfo());
					
				} finally {
					// fs stays null if the search itself throws, so the guard avoids a second
					// exception inside finally.
					if (fs != null) {
						fs.dispose();
					}
				}

			}
			// The result is returned after the lock has been released, and it holds only the XML
			// string, so no map state leaves the lock.
			return features;
		} catch (Exception e) {
			log.error("searchWithinRegion error with layer: " + layerName, e);
			// The message is empty, so clients must read the cause to learn what failed.
			throw new RemoteException("", e);
		}
    }

	protected void drawCircle(MapWrapper mapWrapper, DoublePoint center, double radius) throws Exception {
		// Each circle gets a fresh id and nothing is removed first, so circles drawn earlier stay
		// on the annotation layer.
		Feature feature = createCircularRegion(mapWrapper.getMapJ(), center, radius, nextUniqueId());
		mapWrapper.getAnnotationLayer().addFeature(feature);
	}

	private static synchronized int nextUniqueId() {
		// Post-increment returns the value before the increment, so the first id is 0. The
		// class-level lock keeps two concurrent requests from getting the same id.
		return uniqueId++;
	}

	protected Feature createCircularRegion(MapJ mapJ, DoublePoint center,
			double radius, int id) throws Exception {
		// The radius is read in the map's current distance units. The id becomes both the first
		// attribute and the primary key of the new feature.
		return mapJ.getFeatureFactory().createCircularRegion(ISO_DISTANCE,
						center,
						radius, mapJ.getDistanceUnits(),
						RESOLUTION,		
						RenditionFactory.createFromMapBasic("Pen (1,2,0)  Brush (1,16777215,16777215)"),
						null,
						new Attribute[] {new Attribute(id),new Attribute("")}, new PrimaryKey(new Attribute(id)));				
	}
    
    /**
     * Search by radius, a kind of search_at_point but with screen coordinates
     * @param mapInstanceKey
     * @param x screen x of the center
     * @param y screen y of the center
     * @param endX screen x of a point on the circle
     * @param layerName 
     * @param columns
     * @param force makes the layer selectable before searching
     * @param show draws the circle on the annotation layer
     * @return FeatureSet in XML format
     * @throws RemoteException
     */
    public String searchByRadius(String mapInstanceKey, double x, double y, double endX, String layerName, String[] columns, boolean force, boolean show) throws RemoteException {

    	log.debug("searchByRadius: "+ mapInstanceKey +", "+layerName+", "+x + ", "+ y + ", "+ endX);
    	String features = "";
		MapWrapper mapWrapper = this.getMapWrapper(mapInstanceKey);
		try {
		    // The layer lookup happens before the lock is taken. Only the coordinate-system swap,
		    // the search and the selection update further down run locked.
		    LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName);
    
		    String layerId = li.getLayerID()+"";
		    MapJ mapJ = mapWrapper.getMapJ();
		    FeatureLayer layer = (FeatureLayer)mapJ.getLayers().get(layerId);
		    
		    log.info("Layer is selectable: "+layer.isSelectable()+" force: "+force);
		    // As in searchWithinRegion, force can only turn selectability on, never off.
		    if (force) layer.setSelectable(force);
		    log.info("PNS layer id: "+layerId+"mapJ layer name: "+layer.getName());
		    
			List columnList = new ArrayList();
			log.debug(java.util.Arrays.deepToString(columns));
			// A null columns array is not replaced by a default here, so callers must pass the
			// names they want.
			for (int i=0; i<columns.length; i++) {
				columnList.add(columns[i]);
			}
			
			FeatureSet fs = null;
			RewindableFeatureSet rfs = null;

			QueryParams qparams = new QueryParams(SearchType.partial,
					false, false, false, false, false);
			// The lock covers the whole window in which the numeric coordinate system is replaced.
			// Other locked methods on this map therefore never run against the swapped setting.
			synchronized (mapWrapper) {
			CoordSys numCoordSys = mapJ.getNumericCoordSys();
			try {
				// While the numeric coordinate system equals the display one,
				// transformScreenToNumeric returns display coordinates. The radius and the search
				// below are then computed in that same system.
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				DoublePoint point = mapJ.transformScreenToNumeric(new DoublePoint(x, y));
				// The second point shares the centre's screen y, so the radius is the horizontal
				// map distance. For example, centre (100,200) with endX 150 gives the distance
				// between screen points (100,200) and (150,200).
				DoublePoint endPoint = mapJ.transformScreenToNumeric(new DoublePoint(endX, y));
				// cartesianDistance gives the result in the map's distance units, and those same
				// units are passed to searchWithinRadius below.
				double radius = mapJ.cartesianDistance(point, endPoint);
				log.info("radius: "+radius+" point: "+point+" units: "+mapJ.getDistanceUnits().getName());
				if (show)
					drawCircle(mapWrapper, point, radius);
				
				fs = layer.searchWithinRadius(columnList, point, radius, mapJ.getDistanceUnits(), qparams);
				// The wrapper lets the results be read twice: once to build the selection theme
				// and again, after rewind, to write the XML.
				rfs = new RewindableFeatureSet(fs);
				
				// add the selection as a theme onto the li tablelayer
				Selection mapJSelection = new Selection();
				mapJSelection.add(rfs);
				AddSelection addSelection = new AddSelection();
				// The previous selection theme is removed before the new one is added, so repeated
				// radius searches leave only the latest selection on the layer.
				addSelection.removeOldSelectionTheme(mapWrapper);
				int selLayerId = addSelection.addSelectionAsTheme(mapJSelection, layerId, mapWrapper);
				log.debug("Selection layer added with id: "+selLayerId);
				// Without this rewind the XML writer would start where the selection left off and
				// could receive no features.
				rfs.rewind();
				
				features = FeatureSetUtils.createFeatureSetXML(rfs, rfs.getTableInfo());
	
			} finally {
				// The saved coordinate system is restored before the feature set is disposed, and
				// both happen even if the search, the drawing or the selection step throws.
				mapJ.setNumericCoordSys(numCoordSys);
				if (rfs != null) {
					rfs.dispose();
				}
			}
			}
			return features;
		} catch (Exception e) {
			log.error("searchByRadius error with layer: "+layerName, e);
			throw new RemoteException("", e);
		}

    }
    
    /**
     * @param layerID
     * @param xmlLabelProperties
     * @throws RemoteException
     */
    public void setOverrideLabelTheme(String mapInstanceKey, String layerID, String xmlLabelProperties)
            throws RemoteException {
    	log.debug("WebServices, LayerService.setOverrideLabelTheme: "+mapInstanceKey+", "+layerID+", "+xmlLabelProperties);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
 
            MapJ mapJ = mapWrapper.getMapJ();

            LayerInterface li = mapWrapper.getWorkspace().getGeoset()
                .findLayerByID(layerID);
            Layers layers = (Layers) mapJ.getLayers();
            FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");

            // LabelUtils turns the XML label description into the properties the override label
            // theme applies.
            BaseLabelProperties labelProperties = LabelUtils.getBaseLabelProperties(xmlLabelProperties);

            LabelThemeList tl = layer.getLabelThemeList();
            // Every existing label theme is removed, so the override becomes the layer's only
            // label theme.
            tl.removeAll();

			OverrideLabelTheme overrideTheme = new OverrideLabelTheme(
					labelProperties, "ws_overrideLabel");
			overrideTheme.setZoom(false);
			tl.add(overrideTheme);
        } catch (Exception e) {
        	log.error("Unable to set Override Label Theme", e);
            throw new RemoteException("Unable to set Override Label Theme", e);
        }
    }
    
    public String getColumnDefinition(String mapInstanceKey, String layerID) 
    		throws RemoteException {
        
    	log.debug("WebServices, LayerService.getColumnDefinition: "+mapInstanceKey+", "+layerID);
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

        mapWrapper.getMapJ();

        LayerInterface li = mapWrapper.getWorkspace().getGeoset()
                .findLayerByID(layerID);
        StringBuffer sb = new StringBuffer("[");

        try {
            Table table = mapWrapper.getWorkspace().getTable(li.getName());

            // Each definition is written as a JSON object with name, type and indexed fields, all
            // as strings. Two columns give, for example, [{"name":"A", "type": "...",
            // "indexed":"..."},{...}].
            ColumnDefinition[] colDef = table.getColumnDefinitions(new ServerContext(null));
            for (int i = 0; i < colDef.length; i++) {
            	// A length above 1 means something has followed the opening bracket, so a comma
            	// goes before every object except the first.
            	if (sb.length() > 1) sb.append(",");
            	sb.append("{\"name\":\""+colDef[i].getName()+"\", \"type\": \""+
    					colDef[i].getType()+"\", \"indexed\":\""+
    							colDef[i].getIndexed()+"\"}");
            }
        } catch (Exception e) {
        	throw new RemoteException("", e);
		} 
		sb.append("]");
		return sb.toString();
    }
    
    /**
     * @param layerID
     * @param xmlRendition
     * @throws RemoteException
     */
    public void setOverrideTheme(String mapInstanceKey, String layerID, String xmlRendition)
            throws RemoteException {
    	
    	log.debug("WebServices, LayerService.setOverrideTheme: "+mapInstanceKey+", "+layerID+", "+xmlRendition);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

            MapJ mapJ = mapWrapper.getMapJ();

            LayerInterface li = mapWrapper.getWorkspace().getGeoset()
                .findLayerByID(layerID);
            // "Global" is the same display status setVisibilities assigns when an override is
            // enabled for a visible layer.
            li.setDisplayStatus("Global");
            log.debug(" Global attribute setted");
            Layers layers = (Layers) mapJ.getLayers();
            FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");

            // RenditionUtil builds the drawing style from the XML description sent by the client.
            Rendition rendition = RenditionUtil.create(xmlRendition);

            ThemeList tl = layer.getThemeList();
            // All themes on the layer are dropped, so earlier thematics and selection themes
            // disappear and the override stands alone.
            tl.removeAll();
            
			// One rendition fills all three style slots. The theme name is the key
			// setDisplayZoomRange uses to find and update this override's zoom limits.
			OverrideTheme overrideTheme = new OverrideTheme(rendition,
					rendition, rendition, "globaloverride564729001q");
            tl.add(overrideTheme);
        } catch (Exception e) {
            log.error("Unable to set Override Theme", e);
            throw new RemoteException("Unable to set Override Theme", e);
        }
    }

    public void setSelectable(String mapInstanceKey, String layerID, boolean selectable)
    		throws RemoteException {
    	log.debug("WebServices, LayerService.setSelectable: "+mapInstanceKey+", "+layerID+", "+selectable);
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

        LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
        MapJ mapJ = null;
        try {
			// Only table layers change. For any other kind of layer the call does nothing and
			// reports no error.
			if (li instanceof TableLayer) {
				((TableLayer)li).setSelectable(selectable);
				//change also for the MapJ Layer ..
		        mapJ = mapWrapper.getMapJ();
	            Layers layers = (Layers) mapJ.getLayers();
	            FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
	            // The workspace model and the MapJ layer are both updated, so the stored setting
	            // and the one used at render time agree.
	            layer.setSelectable(selectable);
			}				
		} catch (Exception e) {
			throw new RemoteException("Unable to set selectability", e);
		}
		
    }
    
    
    /**
     * @param layerID
     * @param name
     * @throws RemoteException
     */
    public void setAlias(String mapInstanceKey, String layerID, String name) throws RemoteException {
    	log.debug("WebServices, LayerService.setAlias: "+mapInstanceKey+", "+layerID+", "+name);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            LayerInterface li = mapWrapper.getWorkspace().getGeoset()
                .findLayerByID(layerID);
            
            // An unknown layer id is ignored silently instead of being reported.
            if(li == null) return;

            Table table = mapWrapper.getWorkspace().getTable(li.getName());
            // The alias is kept as the title in the table's metadata. Neither the layer nor the
            // table is renamed.
            table.getMetadata().add("\\Identification\\Citation\\Citation Information\\Title", name);
        } catch (Exception e) {
            throw new RemoteException("Unable to set alias " + name, e);
        }
    }

    /**
     * @param layerID
     * @param visible
     * @throws RemoteException
     */
    public void setVisible(String mapInstanceKey, String layerID, boolean visible)
    		throws RemoteException {
    	try {
			// LayerFacade does the work, and its exception message is reused as the
			// RemoteException message.
			LayerFacade.get().setVisible(mapInstanceKey, layerID, visible);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
    	
    }

    /**
     * @param layerID
     * @param geometry
     * @return
     * @throws RemoteException
     */
    public String getData(String mapInstanceKey, String layerID, boolean geometry) throws RemoteException {
    	log.debug("WebServices, LayerService.getData: "+mapInstanceKey+", "+layerID+", "+geometry);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            
            if(mapWrapper == null){
            	throw new Exception("mapInstanceKey Invalid");
            }

            MapJ mapJ = mapWrapper.getMapJ();
            Layers layers = (Layers) mapJ.getLayers();
            // Here the id is used directly as the MapJ layer key, without the geoset lookup that
            // the search methods go through.
            FeatureLayer featLayer = (FeatureLayer) layers.get(layerID);
            
            if(featLayer == null){
            	throw new Exception("layerID invalid");
            }
            
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A SAX TransformerHandler with no stylesheet serialises the events it receives
            // unchanged, writing UTF-8 into the in-memory buffer.
            StreamResult sr = new StreamResult(new PrintWriter(
                    new OutputStreamWriter(output, "utf-8")));
            TransformerFactory transFact = TransformerFactory.newInstance();
            SAXTransformerFactory saxTransFact = (SAXTransformerFactory) transFact;
            TransformerHandler transHand = saxTransFact.newTransformerHandler();
            transHand.setResult(sr);
            FeatureSet fs = null;
            try {
            	fs = getFeatureSet(featLayer, geometry);
                FeatureSetXMLWriter fsxt = new FeatureSetXMLWriter(fs, featLayer.getTableInfo());
                fsxt.setContentHandler(transHand);
                // parse makes the feature-set writer emit SAX events for every feature into the
                // handler, which serialises them into output.
                fsxt.parse((InputSource) null);
            } finally {
            	if (fs != null) {
            		fs.dispose();
            	}
            }
            // The buffer is decoded with the same UTF-8 encoding the writer used, so non-ASCII
            // attribute values come back intact.
            return output.toString("UTF-8");
        } catch (Exception e) {
        	log.error("Unable to get layer data", e);
        	throw new RemoteException("Unable to get layer data", e);
        }
    }
    
    /**
     * @param featLayer
     * @param geometry
     * @return
     * @throws Exception
     */
    private FeatureSet getFeatureSet(FeatureLayer featLayer, boolean geometry)
    		throws Exception{
		// Every column of the layer's table is requested, in table order.
		TableInfo tableInfo = featLayer.getTableInfo();
        ArrayList tableColumnName = new ArrayList();
        for (int i = 0; i < tableInfo.getColumnCount(); ++i) {
        	tableColumnName.add(tableInfo.getColumnName(i));
        }
        
        FeatureSet fs = null;

        // When geometry is wanted, the geometry-only query parameters are used; otherwise the
        // empty ones. The caller owns the returned set and must dispose it, as both callers do in
        // finally.
        if (geometry) {
            
             fs = featLayer.searchAll(tableColumnName,
                QueryParams.GEOM_ONLY_PARAMS);
        } else {
        	fs = featLayer.searchAll(tableColumnName,
        			QueryParams.EMPTY_PARAMS);        	
        }
        return fs;
    }
    

    /**
     * @param layerID
     * @return
     * @throws RemoteException
     */
    public String getLayerDesc(String mapInstanceKey, String layerID) throws RemoteException {
    	log.debug("WebServices, LayerService.getLayerDesc: "+mapInstanceKey+", "+layerID);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

            if(mapWrapper == null){
            	throw new Exception("mapInstanceKey Invalid");
            }
            
            MapJ mapJ = mapWrapper.getMapJ();
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            LayerInterface li = geoset.findLayerByID(layerID);

            if(li == null){
            	throw new Exception("layerID invalid");
            }
            
            // get MapDefinition as DOM document ..
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            // dump Map and parse document
            ByteArrayOutputStream outputMapDef = new ByteArrayOutputStream();
            // The whole map definition is written out and parsed into a DOM only to pull out one
            // layer element.
            mapJ.saveMapDefinition(outputMapDef);
            ByteArrayInputStream inputStream =
                new ByteArrayInputStream(outputMapDef.toByteArray());
            Document document = builder.parse(inputStream);

            // get MapDefinitionLayers
            NodeList list = document.getElementsByTagName("MapDefinitionLayer");
            Node node = null;

            // The first MapDefinitionLayer whose Name attribute equals layerID is taken. An
            // element without a Name attribute raises a NullPointerException, which the catch
            // wraps.
            for (int i = 0; i < list.getLength(); i++) {
                Node candidate = list.item(i);

                // check node
                if (candidate.getAttributes().getNamedItem("Name").getNodeValue().equals(
                            layerID)) {
                    node = candidate;
                    break;
                }
            }

            // transform
            if (node == null) throw new Exception("Layer desc not found");
            
            Transformer transformer =
                TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(node);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            StreamResult stream = new StreamResult(output);
            // An identity transform writes the chosen element as standalone XML text.
            transformer.transform(source, stream);

            // toString decodes with the platform's default charset.
            return output.toString();
        } catch (Exception e) {
        	log.error("Undable to get layer description", e);
            throw new RemoteException("Undable to get layer description", e);
        }
    }
    
    /**
     * @param layerID
     * @param zoomMin
     * @throws RemoteException
     */
    public void setDisplayZoomRange(String mapInstanceKey, String layerID, 
    						 double zoomMin, double zoomMax, String unit)
    						 throws RemoteException {
    	log.debug("WebServices, LayerService.setDisplayZoomRange: "+mapInstanceKey+", "+layerID+", "+zoomMin+", "+zoomMax);
        try {
        	MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        	
        	if(mapWrapper == null){
        		throw new Exception("mapInstanceKey Invalid");
        	}
        	
            MapJ mapJ = mapWrapper.getMapJ();
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            LayerInterface li = geoset.findLayerByID(layerID);
            if (li == null) throw new Exception("layerID invalid");

            // The zoom limits are stored as floats and the workspace range is marked active. For
            // example, 0 and 500 with unit "km" give a range of 0 km to 500 km.
            ZoomRange displayZoomRange = new ZoomRange((float) zoomMin,
					(float) zoomMax, unit, true);

            li.setZoomRange(displayZoomRange);
            
            // A MapJ layer exists only for layers drawn on their own. A theme layer has none and
            // is handled through its parent's theme list in the else branch.
            FeatureLayer featureLayer = (FeatureLayer) mapJ.getLayers().get(layerID);
        	if (featureLayer != null) {
        		featureLayer.setZoomLayer(true);
            	featureLayer.setMinZoom(new Distance(zoomMin, WSUtil.getLinearUnit(unit)));
            	featureLayer.setMaxZoom(new Distance(zoomMax, WSUtil.getLinearUnit(unit)));
            	// also update the zoom min and max of the override theme
            	ThemeList tl = featureLayer.getThemeList();
            	// This is the name setOverrideTheme gives its override. When it is present, its
            	// zoom limits are kept in line with the layer's.
            	Theme t = tl.getTheme("globaloverride564729001q");
            	if (t != null) {
					t.setZoom(false);
	            	t.setZoomMin(new Distance(zoomMin, WSUtil.getLinearUnit(unit)));
	            	t.setZoomMax(new Distance(zoomMax, WSUtil.getLinearUnit(unit)));
            	}
        	} else {
        		// The cast assumes that any layer without its own MapJ layer is a ThemeLayer. Any
        		// other type fails with a ClassCastException, which is wrapped.
        		LayerInterface parent = ((ThemeLayer)li).getParent();
            	Layers layers = (Layers) mapJ.getLayers();
            	FeatureLayer layerParent = (FeatureLayer) layers.get(parent.getLayerID() + "");
        		ThemeList tl = layerParent.getThemeList();
        		// A theme layer's theme is stored in the parent's theme list under the theme
        		// layer's id as a string.
        		Theme t = tl.getTheme(li.getLayerID()+"");
        		t.setZoom(true);
        		t.setZoomMin(new Distance(zoomMin, WSUtil.getLinearUnit(unit)));
        		t.setZoomMax(new Distance(zoomMax, WSUtil.getLinearUnit(unit)));
        	}
        } catch (Exception e) {
        	log.error("Unable to set the zoom min", e);
            throw new RemoteException("Unable to set the zoom min", e);
        }    	
    }
    
    /**
     * @param layerID
     * @param zoomMin
     * @throws RemoteException
     */
    public void setDisplayZoomRange(String mapInstanceKey, String layerID, 
    						 double zoomMin, double zoomMax)  throws RemoteException {
        try {
        	MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        	
        	if(mapWrapper == null){
        		throw new Exception("mapInstanceKey Invalid");
        	}
        	
            MapJ mapJ = mapWrapper.getMapJ();
            // The map's current distance unit is used, so the limits are read in the same units
            // the map already reports.
            String unit = mapJ.getDistanceUnits().getAbbreviation();
            // Failures from the five-argument overload are already RemoteExceptions, and they get
            // wrapped once more here.
            setDisplayZoomRange(mapInstanceKey, layerID, zoomMin, zoomMax, unit);
        } catch (Exception e) {
        	log.error("Unable to set the zoom min", e);
            throw new RemoteException("Unable to set the zoom min", e);
        }    	
    }

    /**
     * @param layerID
     * @param zoom
     * @throws RemoteException
     */
    public void setZoomLayer(String mapInstanceKey, String layerID, boolean zoom)
    		throws RemoteException {
    	log.debug("WebServices, LayerService.setZoomLayer: "+mapInstanceKey+", "+layerID+", "+zoom);
        try {
        	MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        	
        	if(mapWrapper == null){
        		throw new Exception("mapInstanceKey Invalid");
        	}
        	
            MapJ mapJ = mapWrapper.getMapJ();
        	
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            LayerInterface li = geoset.findLayerByID(layerID);
            
            if(li == null){
            	throw new Exception("layerID invalid");
            }
            
            // An existing range only has its active flag changed. Otherwise a 0 to 0 range in the
            // map's units is created carrying the requested flag.
            ZoomRange zoomRange = li.getZoomRange();
            if(zoomRange != null)
            	zoomRange.setActive(zoom);
            else{
            	zoomRange = new ZoomRange(0, 0, mapJ.getDistanceUnits().getAbbreviation(), zoom);
            	li.setZoomRange(zoomRange);
            }

            Layers layers = (Layers) mapJ.getLayers();
            // current layer
            DataLayer dataLayer = ((DataLayer) layers.get(layerID));
            // The MapJ layer is fetched with the raw id as key and must exist here, or the call
            // fails and is wrapped.
            dataLayer.setZoomLayer(zoom);
        } catch (Exception e) {
        	log.error("Unable to set zoom layering state", e);
            throw new RemoteException("Unable to set zoom layering state", e);
        }
    }
    
    /**
     * @param layerID
     * @param labelVisible
     * @throws RemoteException
     */
    public void setLabelVisibility(String mapInstanceKey, String layerID, boolean labelVisible)
    		throws RemoteException {
		try {
			// The work is delegated to LayerFacade, whose exception message becomes the
			// RemoteException message.
			LayerFacade.get().setLabelVisibility(mapInstanceKey, layerID, labelVisible);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
    }

    /**
     * @param layerID
     * @param position
     * @throws RemoteException
     */
    public void move(String mapInstanceKey, String layerID, int position) throws RemoteException {
		log.debug("WebServices, LayerService.move: "+mapInstanceKey+", "+layerID+", "+position);
    	try {        	
        	MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        	
        	if(mapWrapper == null){
        		throw new Exception("mapInstanceKey Invalid");
        	}
        	
            MapJ mapJ = mapWrapper.getMapJ();
            mapJ.getLayers();
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            LayerInterface li = geoset.findLayerByID(layerID);
            
            if(li == null){
            	throw new Exception("layerID invalid");
            }
            
            // The command needs the target position, the layer and the wrapper set before execute
            // runs.
            MoveLayerCommand command = new MoveLayerCommand();
            command.setFinalPosition(position);
            command.setLayerToMove(li);
            command.setMapWrapper(mapWrapper);
            command.execute();
    	} catch (Exception e) {
    		log.error("Unable to move layer", e);
    		throw new RemoteException("Unable to move layer", e);
        }		
	}
    
    /**
     * @param mapInstanceKey
     * @param layerID
     * @param layerName
     * @param dataTablePath
     * @param geoBindColumn
     * @param dataBindColumn
     * @throws RemoteException
     */
    public void bind(String mapInstanceKey, String layerID, String layerName, String dataTablePath,
			  String geoBindColumn, String dataBindColumn) throws RemoteException {
    	log.debug("WebServices, LayerService.bind: "+mapInstanceKey+", "+layerID+", "+layerName+", "+dataTablePath+
    			  ", "+geoBindColumn+", "+dataBindColumn);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			if(mapWrapper == null){
				throw new RuntimeException("mapInstanceKey Invalid");
			}

			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			LayerInterface li = geoset.findLayerByID(layerID);
			
			// This RemoteException is thrown inside the try, so the catch below wraps it again as
			// "Unable to bind data".
			if(li == null)
				throw new RemoteException("Layer not found in geoset: " + layerID);
			
			PersistentTable geoTable = null;
			// Only table layers can be joined. Thematic layers are rejected before any file work
			// starts.
			if(!(li instanceof TableLayer)) {
				log.error("Layer is not a TableLayer but a " + li.getClass() +  " name: " + li.getName());
				throw new RuntimeException("You can't do data binding on thematics.");
			}

			Table myTable = mapWrapper.getWorkspace().getTable(li.getName());
			log.debug("geoTable: " + li.getName());
			
			// A persistent table is required because the join is given the geo table's file path.
			if(myTable instanceof PersistentTable) {
				geoTable = (PersistentTable)myTable;
				log.debug("PersistentTable: " + geoTable.getFile());
			} else {
				throw new RuntimeException("The geo table must be a persistent table to allow data binding.");
			}
			
        	// This relies on init having stored the endpoint context, and on the call arriving
        	// within an HTTP session.
        	HttpSession session = endpointContext.getHttpSession();
        	RootReference[] roots = RootReference.getAll(PrincipalImpl.ANONYMOUS, session);
        	for (int i=0; i<roots.length; i++) {
        		log.debug("description = "+roots[i].getDescription());
        	}
			// Joined tables go into a folder named after the HTTP session id, so each session's
			// results are kept apart.
			String path = RootReference.getAbsolutePathFromRootDependantPath("httpSessionData"+session.getId());
			log.debug("bind path: "+path);
			// The Link join is configured with the resolved data table path, both key columns, the
			// geo table file and the target name, and only then saved.
			JoinCommand cmd = new Link();
			cmd.setDataTable(RootReference.getAbsolutePathFromRootDependantPath(dataTablePath));
			cmd.setDataTableID(dataBindColumn);
			cmd.setGeoTable(geoTable.getFile()+"");
			cmd.setGeoTableID(geoBindColumn);
			// tablePathInFolder throws if the layer name would resolve outside the session folder,
			// so nothing is written in that case.
			cmd.setNewTableName(tablePathInFolder(path, layerName));
			// save writes the joined table and returns it. It is then added to the map as a new
			// layer named layerName, whose id is only logged.
			Table table = cmd.save();
			log.debug("Saved table: "+table);
			String newLayerId = mapWrapper.addLayer(table, layerName);
			log.info("Added layer: " + layerName + " [id: "+newLayerId+"] to table: " + table.getMapInfoTable());			
		} catch (Exception e) {
			log.error("Unable to bind data", e);
			throw new RemoteException("Unable to bind data", e);
		}
    }
    
    /**
     * The binding is done programmatically for server side services
     * 
     * @param mapInstanceKey
     * @param layerID
     * @param principalName
     * @param sessionID
     * @param locale
     * @param layerName
     * @param dataTablePath path of the data table
     * @param geoBindColumn
     * @param dataBindColumn
     * @throws RemoteException
     */
    public void bind(String mapInstanceKey, String layerID, String principalName, String sessionID, String locale, 
    		String layerName, String dataTablePath,String geoBindColumn, String dataBindColumn) throws RemoteException {
    	log.debug("WebServices, LayerService.bind: "+mapInstanceKey+", "+layerID+", "+principalName+
    			", "+sessionID+", "+locale+", "+layerName+", "+dataTablePath+", "+geoBindColumn+", "+dataBindColumn);
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			if(mapWrapper == null){
				throw new RuntimeException("mapInstanceKey Invalid");
			}

			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			LayerInterface li = geoset.findLayerByID(layerID);
			
			PersistentTable geoTable = null;
			if(!(li instanceof TableLayer)) {
				log.error("Layer is not a TableLayer but a " + li.getClass() +  " name: " + li.getName());
				throw new RuntimeException("You can't do data binding on thematics.");
			}

			Table myTable = mapWrapper.getWorkspace().getTable(li.getName());
			
			// As in the other overload, the join needs a file-backed geo table.
			if(myTable instanceof PersistentTable) {
				geoTable = (PersistentTable)myTable;
			} else {
				throw new RuntimeException("The data table must be a persistent table to allow data binding.");
			}
			
        	// this needs the locale on the underlying httpSession
    		new PrincipalImpl(principalName);
    		// A ServiceHttpSession is built from the session id so that calls expecting an HTTP
    		// session can run outside a servlet request.
    		ServiceHttpSession session = new ServiceHttpSession(sessionID);
    		// new Locale with one argument treats the whole string as a language code, so "fr"
    		// gives French with no country.
    		session.setAttribute("preferredLocale", new Locale(locale));
    		String path = RootReference.getAbsolutePathFromRootDependantPath("httpSessionData"+session.getId());
    		JoinCommand cmd = new Link();
    		// Only this path resolution receives the session, so the preferred locale affects how
    		// the data table path is resolved.
    		cmd.setDataTable(RootReference.getAbsolutePathFromRootDependantPath(dataTablePath, session));
    		cmd.setDataTableID(dataBindColumn);
    		cmd.setGeoTable(geoTable.getFile()+"");
    		cmd.setGeoTableID(geoBindColumn);
    		// The table lands in the session-named folder, and the same folder containment check
    		// applies here.
    		cmd.setNewTableName(tablePathInFolder(path, layerName));
    		Table table = cmd.save();
    		log.debug("Saved table: "+table);
    		mapWrapper.addLayer(table, layerName);
    		log.info("Added layer: " + layerName + " to table: " + table.getMapInfoTable());
			
		} catch (Exception e) {
			log.error("Unable to bind data", e);
			throw new RemoteException("Unable to bind data", e);
		}
    }
    
	/**
	 * Builds the path of a table named <code>name</code> in <code>folder</code>,
	 * making sure that it stays inside that folder.
	 */
	private static String tablePathInFolder(String folder, String name) throws IOException {
		// Both paths are made canonical, which resolves "." and ".." and symbolic links, before
		// they are compared.
		File base = new File(folder).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// For folder /d/s1, "t.TAB" resolves to /d/s1/t.TAB and is accepted. "../x" resolves to
		// /d/x and ".." to /d, so both are rejected. "." resolves to the folder itself and is
		// rejected too.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid table name: " + name);
		}
		// The returned path joins the folder exactly as given, not its canonical form, to the name
		// with a backslash separator.
		return folder + "\\" + name;
	}

	@SuppressWarnings("unused")
	private void showBreaks(List breaks, RangedTheme rangedTheme) {
		for (int i=0; i<breaks.size(); i++) {
			log.debug("bin "+i+": '"+rangedTheme.elementAt(i).getUpperBound()+"' rendition: "+rangedTheme.elementAt(i).getRendition().getColor(Rendition.FILL));
		}
	}

	public void viewEntireLayer(String mapInstanceKey, int layerID) throws RemoteException {
		// Defaults: zoom out by half as much again after fitting, with a minimum zoom of 1.
		this.viewEntireLayer(mapInstanceKey, layerID, 1.5, 1);
	}
	
	public void viewEntireLayer(String mapInstanceKey, String layerName) throws RemoteException {
		log.info("viewEntireLayer mapInstanceKey: "+mapInstanceKey+" layerName: "+layerName);
		MapWrapper mapWrapper = this.getMapWrapper(mapInstanceKey);
		// The name is looked up in the geoset, and the layer's numeric id selects the MapJ layer.
		LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName);
		this.viewEntireLayer(mapInstanceKey, li.getLayerID(), 1.5, 1);
	}

	public void viewEntireLayer(String mapInstanceKey, int layerID, double ratio, double minimumZoom) throws RemoteException {
		log.info("viewEntireLayer mapInstanceKey: "+mapInstanceKey+" layer ID: "+layerID+" ratio: "+ratio);
		MapWrapper mapWrapper = this.getMapWrapper(mapInstanceKey);
		try {
			// The lock keeps bounds, units and zoom changes from interleaving with other locked
			// calls on the same map.
			synchronized (mapWrapper) {
				MapJ mapJ = mapWrapper.getMapJ();
				FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerID+"");
				FeatureSet fs = null;
				try {
					fs = getFeatureSet(layer, true);
					Geometry g = null;
					Feature feature = null;
					CoordSys coordSys = null;
					DoubleRect bounds = new DoubleRect();
					// initBounds resets the rectangle so that the first merged feature defines the
					// starting extent.
					bounds.initBounds();
					DoubleRect tmpBounds;
					// The extent is the union of every feature's bounding box in the layer.
					while((feature=fs.getNextFeature())!=null) {
						g = feature.getGeometry();
						tmpBounds = g.getBounds();	
						bounds.merge(tmpBounds);
					}
					
					// Zero width or zero height happens, for example, with a single point or with
					// features lying on one horizontal or vertical line. Fitting to such a
					// rectangle is skipped.
					if ((bounds.xmax == bounds.xmin) || (bounds.ymax == bounds.ymin)) {
						// degenerate bounds: just recenter the map on this point with the minimum zoom
						LinearUnit defaultLn = mapJ.getDistanceUnits();
						// Here minimumZoom is read in kilometres, because the units are switched
						// before centring and put back afterwards. A lone point at (2,48) with
						// minimum 1 is shown centred there at a zoom of 1 km.
						mapJ.setDistanceUnits(LinearUnit.kilometer);
						mapJ.setZoomAndCenter(minimumZoom, new DoublePoint(bounds.xmin, bounds.ymin));
						mapJ.setDistanceUnits(defaultLn);
					} else {
						mapJ.setBounds(bounds);
						// After fitting, the zoom is scaled by ratio but never set below
						// minimumZoom, in the map's own units. A fitted zoom of 10 becomes 15,
						// while 0.5 becomes 0.75 and is raised to 1.
						if((mapJ.getZoom()*ratio) < minimumZoom)
							mapJ.setZoom(minimumZoom);
						else
							mapJ.setZoom(mapJ.getZoom()*ratio);
					}
				} finally {
					if (fs != null) fs.dispose();
				}
				
			}			
		} catch (Exception e) {
			log.error("viewEntireLayer error with layer: "+layerID, e);
			throw new RemoteException("", e);
		}
	}

	
	
	/**
	 * Method getCentroid.
	 * @param mapInstanceKey
	 * @param layerId
	 * @param columnName
	 * @param value
	 * @return the centroid as JSON, or null on error
	 */
	public String getCentroid(String mapInstanceKey, String layerId, String columnName, String value) {		 
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		FeatureLayer flayer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerId);
		Attribute attribute = new Attribute(4);
		DoublePoint dp = null;
		// parseInt runs before the try, so a non-numeric value throws NumberFormatException to the
		// caller instead of returning null.
		attribute.set(Integer.parseInt(value));
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List list = new ArrayList();
		FeatureSet fs = null;
		try {
			log.debug("searching for column " + columnName + " " + value);
			fs = flayer.searchByAttribute(list, columnName, attribute, QueryParams.GEOM_ONLY_PARAMS);
			// Only the first matching feature is used. When nothing matches, getNextFeature
			// returns null and the resulting exception leads to a null return.
			Geometry geom = fs.getNextFeature().getGeometry();
			log.debug("getting centroid with geometry " + geom + " xmin :" + geom.getBounds().xmin );
			// GeoUtilities computes the centroid of the geometry, in the coordinates of the
			// returned feature.
			dp = GeoUtilities.getCentroid(geom, new DoubleArrayCache(0, 0)); 
			log.debug("double point is " + dp.x + " " + dp.y);
			} catch (Exception e) {
			log.debug("error : " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fs != null) fs.dispose();
			} catch (Exception e) {
				log.debug("error : " + e.getMessage());
			}
		}
		// The result is a small JSON object, for example {"X" : 2.35, "Y" : 48.85}.
		return "{\"X\" : " + dp.x + ", \"Y\" : " + dp.y + "}";
	}

	public void setVisibilities(String mapInstanceKey, String[] layerIDs, boolean[] visibles, boolean[] labelVisibles) throws RemoteException{
		log.debug("WebServices, LayerService.setVisibilities: "+mapInstanceKey+", "+Arrays.deepToString(layerIDs));
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		MapJ mapJ = null;
		try {
		    Workspace workspace = mapWrapper.getWorkspace();
		    Layers layers = null;
		    FeatureLayer layer = null;
		    FeatureLayer featureLayer = null;
			// The three arrays are read in parallel by index, so visibles and labelVisibles must
			// be at least as long as layerIDs.
			for (int i = 0; i < layerIDs.length; i++) {
				String layerID = layerIDs[i];
				boolean visible = visibles[i];
				boolean labelVisible = labelVisibles[i];
				
				LayerInterface li = workspace.getGeoset().findLayerByID(layerID);
				// An unknown id ends the whole call at once. Layers earlier in the array keep
				// their new settings, and later ones are not processed.
				if (li == null) return;
				li.setVisible(visible);
				if (li instanceof TableLayer) {
					TableLayer tableLayer = (TableLayer)li;
					if (tableLayer.isVisible()) {
						// A visible layer without a display status, or one set to "Off", gets
						// "Global" when the workspace enables off overrides and an override
						// description exists, and "Graphics" otherwise.
						if (li.getDisplayStatus()==null || "Off".equals(li.getDisplayStatus()) //for first display, set it to default
								) {							
							//check WorkspaceLoader if this pref is enabled
							if ("true".equalsIgnoreCase(
									workspace.getProperty("com.obbelio.map.loader.enable_off_overrides")) &&
									tableLayer.getOverrideVisualDescription() != null) {
									// override a visible layer only if it's asked so ..
									li.setDisplayStatus("Global");
								} else {
									li.setDisplayStatus("Graphics");
								}
						}
					} else if (li.getDisplayStatus() == null) {
						// A hidden layer that has never had a status is marked "Off". An existing
						// status is left as it is.
						li.setDisplayStatus("Off");
					}
				} else {
					log.warn("Layer is not a TableLayer: "+li.getClass());
				}
				mapJ = mapWrapper.getMapJ();
				layers = (Layers) mapJ.getLayers();
				layer = (FeatureLayer) layers.get(li.getLayerID() + "");
				// No MapJ layer under this id means the layer is drawn as a theme of its parent,
				// so visibility is applied by enabling or disabling that theme.
				if (layer == null) {
					// this is a TableLayer but represented by a themed FeatureLayer
					LayerInterface parent = ((ThemeLayer)li).getParent();
					log.debug("Parent layer: "+parent.getName());
					layer = (FeatureLayer) layers.get(parent.getLayerID() + "");
					ThemeList tl = layer.getThemeList();
					tl.getTheme(li.getLayerID()+"").setEnabled(visible);
				}
				log.debug("Feature layer: "+layer.getName());
				// Runs for every processed layer, after the visibility change, with the feature
				// layer that actually draws it.
				WorkspaceLoader.checkTransparentOverride(layer, mapWrapper);
				// set label visibility in the same method
				if (li instanceof Labelable) {
					Label label = ((Labelable)li).getLabel();
					if (label!=null)
						label.setAuto(labelVisible);
					// Looked up by the raw id from the request, while layer above may be the
					// parent layer.
					featureLayer = (FeatureLayer) layers.get(layerID);
					
					// in thematics, if no graphics are displayed, we want the labels to follow. 
					// so we set off this labels ..
					// if there are thematics and some of them are enabled ..
					boolean hasTheme = false;
					if (label != null) {
						// Only enabled ranged or individual-value themes count. Any other theme
						// type leaves hasTheme false.
						if (featureLayer.getThemeList().size() > 0) {
		                    for (int j = 0; j < featureLayer.getThemeList().size(); j++) {
		                        Theme t = featureLayer.getThemeList().elementAt(j);
		                        if ((t instanceof RangedTheme || t instanceof IndividualValueTheme)) {
		                        	if (t.isEnabled()) 
		                        		hasTheme = true;	                        		
		                        }
		                    }
						}
						// A hidden layer with no active ranged or individual-value theme loses its
						// auto labels even if labelVisible is true. For example, visible false and
						// labelVisible true with an enabled ranged theme keeps labels on, while
						// with no such theme they go off.
						if (!hasTheme && !visible) { //we dont want to see the label (for theme) but also for data !!!
							featureLayer.setAutoLabel(false);
						} else {
							featureLayer.setAutoLabel(labelVisible);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Unable to set visibility", e);
			throw new RemoteException("Unable to set visibility", e);
		}
	}

	/**
	 * 
	 * @param mapInstanceKey
	 * @return
	 * @throws RemoteException
	 */
	private MapWrapper getMapWrapper(String mapInstanceKey) throws RemoteException {
		// get map wrapper
		MapWrapper mapWrapper = null;
		// The short-circuit keeps a null key from ever reaching MapStore. Both a null key and an
		// unknown key produce the same RemoteException.
		if (mapInstanceKey==null || 
			(mapWrapper = MapStore.getMapWrapper(mapInstanceKey)) == null)
			throw new RemoteException("MapInstanceKey is null or invalid.");
		return mapWrapper;
	}
	
	
}
