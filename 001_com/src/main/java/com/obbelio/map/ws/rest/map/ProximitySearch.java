/*
 * Finds features of a layer named in workspace settings that lie within a distance of a target,
 * either an "x,y" point or a JSON geometry, and turns them into a JSON object holding a status and
 * a list of features. Each searching constructor first calls initSearchProximity to read the
 * layer, field index and result limit and to convert the distance to meters. It then searches the
 * layer, reduces each hit to one point with formatGeometry, sorts the hits by distance and fills
 * jsonResult, which jsonGetFeatures returns as text. If the direct search throws
 * UnsupportedOperationException, a bounding-rectangle search narrowed by the search region is used
 * instead. formatGeometry leaves the shared MapJ's device bounds, bounds and zoom changed.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.geocoder.MapInfo2JTSConverter;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.search.proximity.JSONFeature;
import com.obbelio.map.search.proximity.JSONFeatureSet;
import com.obbelio.map.search.proximity.JSONGeometry;
import com.obbelio.map.search.proximity.JTSHelper;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.browse.select.FeatureFilterPartial;
import com.obbelio.map.tools.browse.select.FilteredFeatureSet;
import com.obbelio.map.tools.browse.select.SelectByRadius;
import com.obbelio.map.tools.search.SearchMapToolCustomizer;
import com.obbelio.map.ws.entity.Point;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtils;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proximity is a derived class from SelectByRadius 
 *
 *@see SelectByRadius
 * 
 */
final class ProximitySearch extends SelectByRadius { 

    private static final Log log = LogFactory.getLog(ProximitySearch.class);
    
    /**
     * Set by whichever buildJSONFeatureSet ran last and null until then, so jsonGetFeatures needs
     * a searching constructor to have finished.
     */
    JSONObject jsonResult;
   
    Workspace workspace;

    String status;
    /**
     * Device size that formatGeometry gives the MapJ before fitting a non-point geometry into
     * view; the center of the fitted view becomes that feature's point.
     */
    double mapWidth = 600;
    double mapHeight = 400;

    String proximityLayer;
    String proximityField;
    /**
     * Upper limit on how many sorted features the List overload of buildJSONFeatureSet writes.
     */
    int maxResult;
    /**
     * Index into getColumnNames(layer); that column is the only one the searches request and its
     * name labels every JSON feature. Stays 0 when the field property is missing.
     */
    int proximityFieldId;
    
    /**
     * Request distance in meters, for example 2 kilometers become 2000.0; all radius and buffer
     * searches use it.
     */
    double transformedDistance;
    
    
 // Query Params for complex search
	private static final QueryParams QP_COMPLEX = new QueryParams(
			SearchType.partial, true, true, false, false, false);

    /***
     *==========================================================================
     * Constructors
     *==========================================================================
     */
    
    /**
     * Constructor that only initializes the proximity search settings
     * 
     * @param mapWrapper
     * @throws Exception
     */
	public ProximitySearch(MapWrapper mapWrapper, Workspace workspace, double proximityDistance, String proximityUnits)throws Exception{
		// Only loads settings and runs no search; SearchProximity uses this form to look up a
		// record before searching around it.
		initSearchProximity(mapWrapper, workspace, proximityDistance, proximityUnits);
	}

	
	/**
	 * @param mapWrapper
	 * @param proximityDistance
	 * @throws Exception 
	 */
	public ProximitySearch(MapWrapper mapWrapper, Workspace workspace, String proximityTarget, double proximityDistance, String proximityUnits) throws Exception
	{
		initSearchProximity(mapWrapper, workspace, proximityDistance, proximityUnits);
		
		MapJ mapJ = mapWrapper.getMapJ();
		FeatureLayer layer = getLayer(proximityLayer);
		FeatureSet features = null;
		// Direct search around the parsed point; the radius is given in meters to match
		// transformedDistance.
		try {
			// Optimized for simple geometry
			features = layer.searchWithinRadius(
					Arrays.asList(new String[] { (String) getColumnNames(layer)
							.get(proximityFieldId) }), getDoublePoint(proximityTarget),
					transformedDistance, LinearUnit.meter,
					QueryParams.ALL_PARAMS);
			

			// The target string is parsed again as the reference point that every hit's distance
			// is measured from.
			List featuresProximityArray = this.sortProximityFeatureSet(
					features, this.getDoublePoint(proximityTarget), mapJ);

			this
					.buildJSONFeatureSet(layer, featuresProximityArray,
							proximityFieldId);

		} catch (UnsupportedOperationException e) {
			// Complex Geometries
			VectorGeometry radiusGeometry = GeometryUtils
					.createCircularRegion(this.getDoublePoint(proximityTarget),
							mapJ.getNumericCoordSys(), transformedDistance,
							LinearUnit.meter, 0);

			// Fallback: a circle of the same radius is built in the numeric coordinate system, its
			// bounding rectangle is searched, and the filter below keeps only features judged
			// against the circle itself.
			FeatureSet featureSet = layer.searchWithinRectangle(Arrays
					.asList(new String[] { (String) getColumnNames(layer)
							.get(proximityFieldId) }), radiusGeometry.getBounds(),
					QP_COMPLEX);

			try {
				FeatureFilterPartial sbfp = new FeatureFilterPartial();
				sbfp.setEnclosingRegion(radiusGeometry);

				features = new FilteredFeatureSet(featureSet, sbfp);

				List featuresProximityArray = this.sortProximityFeatureSet(
						features, this.getDoublePoint(proximityTarget), mapJ);

				this
						.buildJSONFeatureSet(layer, featuresProximityArray,
								proximityFieldId);
			} finally {
				// Disposes the rectangle result; the filtered set wrapping it is held in features
				// and disposed by the outer finally.
				featureSet.dispose();
			}
		} finally {
			if (features != null) {
				features.dispose();
			}
		}

	}
	
	/**
	 * @param mapWrapper
	 * @param targetGeometry
	 * @param proximityDistance
	 * @throws Exception
	 */
	public ProximitySearch(MapWrapper mapWrapper, Workspace workspace,JSONGeometry targetGeometry,	double proximityDistance, String proximityUnits) throws Exception{
		
		initSearchProximity(mapWrapper, workspace, proximityDistance, proximityUnits);
		
		MapJ mapJ = mapWrapper.getMapJ();
		FeatureLayer layer = getLayer(proximityLayer);
		CoordSys coordsys = mapJ.getDisplayCoordSys();
		// MapBasic coordinate system with meter units, used so the target and its buffer are
		// measured in meters.
		CoordSys newCoordSys = CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 157, \"m\", 0");
		// Maps display coordinates to the meter system; used to build the target feature and,
		// inverted, to bring the reference point back to display coordinates.
		CoordTransform ct = new CoordTransform( coordsys, newCoordSys);
		FeatureSet featuresProximity = null;		
		Feature featureBuffer = null;
		Feature feature = null;
	    
		
		// The numeric system stays in meters only while the target and its buffer are built. The
		// finally block below sets it back before the buffer feature is made, also on failure.
		double[][][] bufferPoints;
		try {
		mapJ.setNumericCoordSys(CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 157, \"m\", 0"));
		
		//Get the TargetFeature from the JSONGeometry
		feature = targetGeometry.getTargetFeature(mapJ, ct );
		//Convert the target geometry to JTS
		Geometry geometry = MapInfo2JTSConverter.convertToJTSGeometry(feature.getGeometry());
		//Buffer 		
		bufferPoints = targetGeometry.buffer(geometry, this.transformedDistance);
		} finally {
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		}
		//Create featurebuffer from double array
		featureBuffer = JTSHelper.miFeatureFromPoints(mapJ, bufferPoints);
		
		//Build a DoublePoint to compare distance
		DoublePoint dp = this.formatGeometry(feature.getGeometry());
		ct.inverse(dp);
		
		
		// UnsupportedOperationException takes the rectangle-and-filter path. Any other exception
		// is logged and rethrown, and the finally block still disposes the set and restores the coordinate
		// system.
		try {

				// Optimized for simple geometry
					featuresProximity = layer.searchWithinRegion(Arrays
					.asList(new String[] { (String) getColumnNames(layer)
							.get(proximityFieldId) }), featureBuffer.getGeometry(),
					QueryParams.ALL_PARAMS);
					List featuresProximityArray = this.sortProximityFeatureSet(
							featuresProximity, dp, mapJ);

					this
							.buildJSONFeatureSet(layer, featuresProximityArray,
									proximityFieldId);
		} catch (UnsupportedOperationException e) {
			// Complex Geometries
			
			FeatureSet featureSet = layer.searchWithinRectangle(Arrays
					.asList(new String[] { (String) getColumnNames(layer)
							.get(proximityFieldId) }), featureBuffer.getGeometry().getBounds(),
					QP_COMPLEX);

			try {
				FeatureFilterPartial sbfp = new FeatureFilterPartial();
				sbfp.setEnclosingRegion((VectorGeometry)featureBuffer.getGeometry());

				featuresProximity = new FilteredFeatureSet(featureSet, sbfp);
				List featuresProximityArray = this.sortProximityFeatureSet(
						featuresProximity, dp, mapJ);

				this
						.buildJSONFeatureSet(layer, featuresProximityArray,
								proximityFieldId);
			} finally {
				featureSet.dispose();
			}
		} catch (Exception  exception) {
			log.error("",exception);
			throw exception;
		}
		finally {
			if (featuresProximity != null) {
				featuresProximity.dispose();
			}
			//Set back the numeric coordinate system
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		}
		
		
	}
	
	/**
	 * Sort a FeatureSet by distance and return a List of GeometryWithDistance
	 * @param unsortedFeatureSet
	 * @param pt
	 * @param mapJ
	 * @return
	 */
	private List sortProximityFeatureSet(FeatureSet unsortedFeatureSet,
			DoublePoint pt, MapJ mapJ) {
		
		// Reads the whole set and does not dispose it; the caller does. If a read fails, the
		// failure is thrown to the caller.
		List sortedFeatureArray = new ArrayList();
		try {

			Feature feat;
			// Reads until getNextFeature returns null.
			while ((feat = unsortedFeatureSet.getNextFeature()) != null) {
				DoublePoint point = this.formatGeometry(feat.getGeometry());
				if (point == null) {
					// formatGeometry returns null after logging its own failure; one such feature
					// aborts the whole sort instead of being left out.
					throw new IllegalStateException("Feature geometry could not be formatted");
				}
				log.debug("ppoint (" + feat.getAttribute(0) + ")=" + point);
				// Distance from the hit's point to the reference point pt; Math.abs keeps it
				// non-negative for sorting.
				double distance = Math.abs(mapJ.cartesianDistance(point, pt));
				// Attribute 0 is the only column the searches request, the proximityFieldId
				// column; a missing value becomes an empty string.
				Attribute attrib = feat.getAttribute(0);
				String fieldValue = attrib != null ? attrib.getString() : "";
				sortedFeatureArray.add(new GeometryWithDistance(point,
						fieldValue, distance));
			}
		} catch (Exception e) {
			log.debug("", e);
			throw new RuntimeException(e);
		}

		// Ordered with SearchProximitySortByDistance, so the maxResult cut in buildJSONFeatureSet
		// keeps the first entries of this order.
		Collections.sort(sortedFeatureArray, new SearchProximitySortByDistance());
		return sortedFeatureArray;
	}
	
	
	void initSearchProximity(MapWrapper mapWrapper,Workspace workspace,  double proximityDistance, String proximityUnits){
		
		this.mapWrapper = mapWrapper;
		this.workspace = workspace;
		
		// Converts the request distance through UnitFactory's unit for the given name into meters.
		this.transformedDistance = new Distance(proximityDistance,
				UnitFactory.createLinearUnit(proximityUnits)).getScalarValue(LinearUnit.meter);

		proximityLayer = workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_TABLE);
		proximityField = workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_FIELD);
		// Integer.valueOf throws NumberFormatException when the result-limit property is missing
		// or not an integer, so construction fails.
		maxResult = Integer.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_RESULTS)); 
		
		// Without a field property, proximityFieldId keeps its default of 0, the first column.
		if (proximityField != null) {
			proximityFieldId = Integer.parseInt(proximityField);
		}
		
	}
	
	
    
    /**
     * Writes every feature of the set without a limit and disposes the set itself in the finally
     * block, even on failure.
     */
    void buildJSONFeatureSet(FeatureLayer layer, FeatureSet features, int proximityFieldId) throws Exception {
        
        String fieldName = (String)getColumnNames(layer).get(proximityFieldId);
        JSONFeatureSet jsonFeatures =  new JSONFeatureSet();
        
        try {
        	Feature feature = features.getNextFeature();
            JSONFeature jsonFeature = null;
            int count = 0;
            // "empty" when the set has no first feature, otherwise "OK".
            status = (feature != null) ? "OK" :"empty";
            
            for( ;feature != null; feature = features.getNextFeature()) {
            	
            	Attribute attrib = feature.getAttribute(0);
            	
                String fieldValue = attrib != null ? attrib.getString() : "";
                DoublePoint point = formatGeometry(feature.getGeometry());
                jsonFeature = new JSONFeature(fieldName, fieldValue, point);
                jsonFeature = jsonFeatures.add(jsonFeature);
                log.debug("Adding jsonFeature: " + jsonFeature );
            }
            
            if( feature != null) {
                   status = "more";
            }
        }
        finally {
            features.dispose();
        }
        
     
        jsonResult      =      new JSONObject();  
        jsonResult.put("status", status);
        jsonResult.put("result", jsonFeatures.featureList);
    }
    
	/**
	 * Build JSONfeatureSet from a List of GeometryWithDistance
	 * 
	 * @param layer
	 * @param features
	 * @param proximityFieldId
	 * @throws Exception
	 */
    void buildJSONFeatureSet(FeatureLayer layer, List features, int proximityFieldId) throws Exception {
		 // Writes features from the already sorted list; unlike the FeatureSet overload it has
		 // nothing to dispose.
		 String fieldName = (String)getColumnNames(layer).get(proximityFieldId);
	     JSONFeatureSet jsonFeatures =  new JSONFeatureSet();
	     
	     
	     // Cap example: 25 sorted features with maxResult 10 write only the first 10.
	     int maxLoop = features.size();
	     if(features.size()>maxResult) {
	    	 maxLoop = maxResult;
	     }
	     
	     // Becomes "OK" as soon as one feature is written; an empty list or a maxResult of 0
	     // leaves "empty".
	     status = "empty";
	     for(int i=0;i<maxLoop;i++){
	    	 try{
		    	 status = "OK";
		    	 JSONFeature jsonFeature = null;
		    	 String fieldValue = ((GeometryWithDistance)features.get(i)).getValue();
		         DoublePoint point = ((GeometryWithDistance)features.get(i)).getGeometry();
		         jsonFeature = new JSONFeature(fieldName, fieldValue, point);
		         jsonFeature = jsonFeatures.add(jsonFeature);
		         log.debug("Adding jsonFeature: " + jsonFeature );
		         
	    	 }catch(Throwable e){
	    		 throw e;
	    	 }
	         
	     }
	    
	     jsonResult      =      new JSONObject();  
	     jsonResult.put("status", status);
	     jsonResult.put("result", jsonFeatures.featureList);
	
	 }

    /**
     * Builds a result holding a single fake feature at the given point
     * 
     * @param geom
     * @return
     * @throws Exception
     */
    public static String buildFakeJSONFeatureSet(String geom) throws Exception {
        // The input is "x,y", for example "2.35,48.85" gives Point(2.35, 48.85); the result always
        // has status "OK" and exactly one feature.
        Point point = makePoint(geom);
		JSONFeatureSet jsonFeatures =  new JSONFeatureSet();
	     JSONFeature jsonFeature = null;
	     jsonFeature = new JSONFeature("Fake Feature", "Fake Value", point);
	     jsonFeature = jsonFeatures.add(jsonFeature);
	     JSONObject jsonResultTemp      =      new JSONObject();
	     
	     jsonResultTemp.put("status", "OK");
	     jsonResultTemp.put("result", jsonFeatures.featureList);
	    return jsonResultTemp.toString();
    }
    
 
    
    /**
     * @param geom
     * @return
     */
    private static Point makePoint(String geom) {
		String[] parts = geom.split(",");
		// Input without a comma makes parts[1] throw ArrayIndexOutOfBoundsException.
		return new Point(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
	}

	MapWrapper getMapWrapper() {
		return mapWrapper;
	}
	
    /**
     * Looks up the layer by name in the MapJ's layers; the cast fails with ClassCastException if
     * that layer is not a FeatureLayer.
     */
    FeatureLayer getLayer(String proximityLayer) {
        return (FeatureLayer)mapWrapper.getMapJ().getLayers().get(proximityLayer);
    }
    
    LayerInterface getLayerInterface(String proximityLayer){
    	return this.workspace.getGeoset().findLayerByID(proximityLayer);
    }
    
    String jsonGetFeatures(){
        return jsonResult.toString();
    }
    
    /**
     * Parses targets such as "(10.5,20)" into (10.5, 20.0): parentheses are removed and
     * Double.parseDouble ignores surrounding spaces, so "(10.5, 20)" works too.
     */
    private DoublePoint getDoublePoint(String proximityTarget){
    	
    	DoublePoint doublePoint = null;
    	
        String pointString = null;
        pointString = proximityTarget.replace("(", "").replace(")", "");
        
        String[] pointStrings = pointString.split(",");
        doublePoint = new DoublePoint(Double.parseDouble(pointStrings[0]), Double.parseDouble(pointStrings[1]));
        
    	return doublePoint;
    }   

    
    /**
     * TAB tables are searched on their first primary-key column with recordId parsed as an int.
     * Other tables match every primary-key column against the attribute at the same index in pk,
     * each with eq, as a single tuple. No attribute columns are requested; only geometry is turned
     * on.
     */
    FeatureSet getFeatureSetByPrimaryKey(FeatureLayer layer, String recordId,PrimaryKey pk, List columnNames) throws Exception {
	  
		FeatureSet featureSet = null;
		String[] primaryKeys = getPrimaryKey(layer);
		
		QueryParams queryParams = new QueryParams(QueryParams.EMPTY_PARAMS);
		queryParams.setGeometry(true);
		
		if (layer.getTableDescHelper() instanceof TABTableDescHelper) {
		    featureSet = layer.searchByAttribute(new ArrayList<String>(), primaryKeys[0], new Attribute(Integer.parseInt(recordId)),queryParams);
		}
		else {//in case of a DBTable where the primary key can be more than one column !
		    String[] attNames = new String[primaryKeys.length];
		    AttOperator[] attOps = new AttOperator[primaryKeys.length];
		    AttTuple[] attTuples = new AttTuple[1];

		    AttTuple attTuple = new AttTuple();

		    for(int i=0; i<primaryKeys.length; i++) {
		        attNames[i] = primaryKeys[i];
		        attOps[i] = AttOperator.eq;
		        attTuple.add(pk.getAttribute(i));
		    }
		    attTuples[0] = attTuple;
		    featureSet = layer.searchByAttributes(Arrays.asList(new String[] {}), Arrays.asList(attNames), Arrays.asList(attOps),  Arrays.asList(attTuples), queryParams);
		}
		
		return featureSet;
    }
    
	   /**
	    * Returns primary-key column names in the order of getPrimaryKeyInfo. Any exception is
	    * logged at debug level and the array as it stands, null if not yet created, is returned.
	    */
	   String[] getPrimaryKey(FeatureLayer layer) {
	       
	        String[] primaryKey = null;
	        int count = 0;
	        
	        try {
	            TableInfo tableInfo = layer.getTableInfo();
	            
	            int[] primaryKeyPositions = tableInfo.getPrimaryKeyInfo();
	            primaryKey = new String[primaryKeyPositions.length];
	            
	            
	            for(int primaryKeyPosition : primaryKeyPositions) {
	                primaryKey[count++] = tableInfo.getColumnName(primaryKeyPosition);
	            }
	            
	        }
	        catch(Exception ex) {
	            log.debug("IndexedProject.getPrimaryKey: " + ex);
	        }

	        return primaryKey;
	    }
	   
	/**
	 * A point geometry returns its own coordinate. Any other geometry is fitted into a 600 by 400
	 * view: bounds set to the geometry's bounds, centered on its JTS interior point, then zoomed
	 * out by 1.2 up to ten times, for example 1000, 1200, 1440, until the view contains the
	 * bounds. The center of the final view is returned, and any failure is logged and yields null.
	 */
	DoublePoint formatGeometry(com.zalberio.dp.Geometry geom) {
		String geomString= null;
		this.getMapWrapper().getMapJ().getNumericCoordSys();
		DoublePoint point = null;

		
		int type = geom.getType();
        try {
        	switch (type) {
            case com.zalberio.dp.Geometry.TYPE_POINT: // point geometry
            	point = ((PointGeometry)geom).getPoint(null);
                geomString = point.x + "," + point.y;
            break;
    
        	default:
	        	DoubleRect bounds = geom.getBounds();
	        	this.getMapWrapper().getMapJ().setDeviceBounds(
		        new DoubleRect(0, 0, mapWidth, mapHeight));
		        this.getMapWrapper().getMapJ().setBounds(new DoubleRect(bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax));
		        try{
		        	com.vividsolutions.jts.geom.Point  pointJTS= MapInfo2JTSConverter.convertToJTSGeometry(geom).getInteriorPoint();
		        	this.getMapWrapper().getMapJ().setCenter(new DoublePoint(pointJTS.getX(), pointJTS.getY()));
		        	this.getMapWrapper().getMapJ().getBounds();
		        	//We know the interiorPoint is within the geometry, now zoom out until the map contains its bounding rectangle
			       	for(int i=0;i<10;i++){
			        	this.getMapWrapper().getMapJ().setZoom(this.getMapWrapper().getMapJ().getZoom()*1.2);
			        	if(this.getMapWrapper().getMapJ().getBounds().contains(bounds)){
			        		log.debug("took "+i+" tries to hack zoom");
			        		break;
			        	}
			        }
		        }catch(Exception e){
		        	// If the interior point fails, the view keeps the geometry's bounds and is
		        	// zoomed out by 1.2 once.
		        	log.error("Unable to get inner centroid with JTS, so using center of mbr instead...",e);
		        	//Inner code did not work, atempt to make bounds within the device area
		        	this.getMapWrapper().getMapJ().setZoom(this.getMapWrapper().getMapJ().getZoom()*1.2);
		        	
		        }
		        bounds = this.getMapWrapper().getMapJ().getBounds();
		        // Center of the current view, for example bounds (0,0)-(10,4) give (5,2).
		        point = new DoublePoint((bounds.xmax+bounds.xmin)/2.0,(bounds.ymax+bounds.ymin)/2.0);
	        }
        } catch (Exception  ex) {
            log.error("IndexedProject.formatGeometry: ", ex);
        }
         
        return point;
    }  
	


	
	
	
}
