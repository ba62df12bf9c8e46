/*
 * Holds a point, line or region taken either from a JSON route path or from a map geometry, and
 * turns it into a map feature or a buffer. A constructor or getGeometry sets geomType and fills
 * either aPoint or vectorPoints. getTargetFeature forward-transforms those coordinates into a
 * feature and keeps the transform. buffer and getPoints later use that transform to
 * inverse-transform buffer coordinates, so getTargetFeature must run before buffer, and buffer
 * before getPoints or getBufferPoints.
 */
package com.obbelio.map.search.proximity;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONGeometry {
	private static final Log log =
		LogFactory.getLog( JSONGeometry.class );
	
	private CoordTransform transformer;
	private VectorGeometry vectorGeometry;
	/**
	 * One flat array per part or ring, with x at each even index and y at the odd index after it.
	 */
	double[][] vectorPoints;
	DoublePoint aPoint;
	double distance;
	int resolution = 5;
	int geomType;
	
	/*
	 JTS Geometry
	 */
	Geometry bufferGeom;
	
	/**
	 * Expects a JSON array of objects, each with a pathPoint object holding numeric x and y. For
	 * example [{"pathPoint":{"x":1,"y":2}},{"pathPoint":{"x":3,"y":4}}] gives vectorPoints
	 * {{1,2,3,4}}, a line with one part.
	 */
	public JSONGeometry(String routePathString)
		throws JSONException {
		this.geomType = com.zalberio.dp.Geometry.TYPE_LINE;
		JSONArray routePath = new JSONArray(routePathString);
		int maxLength = 150;
		int routeLength = routePath.length();
		
		if (routePath.length() > maxLength) {
			routeLength = maxLength;
		}
		
		HashMap pathPointsMap[] = new HashMap[routePath.length()];
		
		// A bad entry ends parsing and is reported to the caller as a JSONException.
		try {
			for (int i=0;i<routePath.length();i++) {
				pathPointsMap[i] = (HashMap)pointFromJSON((JSONObject)((JSONObject)routePath.get(i)).get("pathPoint"));
			}
		} catch (Exception e) {
			log.debug("",e);
			if (e instanceof JSONException) {
				throw (JSONException)e;
			}
			// Failures that are not JSON errors, such as an entry that is not an object, are
			// wrapped so callers only see JSONException.
			throw new JSONException(e.toString());
		}
		
		this.vectorPoints = new double[1][];
		this.vectorPoints[0]= this.getPointArray(pathPointsMap);
	}
	
	public JSONGeometry(com.zalberio.dp.Geometry jspGeometry) 
		throws JSONException, Exception {
		
		// A type other than point, line or region matches no case and sets none of the fields.
		switch (jspGeometry.getType()) {
			case (com.zalberio.dp.Geometry.TYPE_POINT):
			{
				this.geomType = com.zalberio.dp.Geometry.TYPE_POINT;
				PointGeometry pointGeom = (PointGeometry)jspGeometry;
				this.aPoint = pointGeom.getPoint(null);
				break;
			}
			case (com.zalberio.dp.Geometry.TYPE_LINE):
			{
				this.geomType = com.zalberio.dp.Geometry.TYPE_LINE;
				this.vectorGeometry = (VectorGeometry)jspGeometry;
				this.vectorPoints = this.getPoints(this.vectorGeometry);
				break;
			}
			case (com.zalberio.dp.Geometry.TYPE_REGION):
			{
				this.geomType = com.zalberio.dp.Geometry.TYPE_REGION;
				this.vectorGeometry = (VectorGeometry)jspGeometry;
				this.vectorPoints = this.getPoints(this.vectorGeometry);
				break;
			}
		}
	}
	
	/**
	 * Always returns null. It only updates geomType and the stored coordinates, as the constructor
	 * does.
	 */
	public double[][] getGeometry(com.zalberio.dp.Geometry geometry)
		throws JSONException, Exception {
		
		double[][] gPoints = (double[][])null;
		
		switch (geometry.getType()) {
			case (com.zalberio.dp.Geometry.TYPE_POINT):
			{
				this.geomType = com.zalberio.dp.Geometry.TYPE_POINT;
				PointGeometry pointGeom = (PointGeometry)geometry;
				this.aPoint = pointGeom.getPoint(null);
				break;
			}
			case (com.zalberio.dp.Geometry.TYPE_LINE):
			{
				this.geomType = com.zalberio.dp.Geometry.TYPE_LINE;
				this.vectorGeometry = (VectorGeometry)geometry;
				this.vectorPoints = this.getPoints(this.vectorGeometry);
				break;
			}
			case (com.zalberio.dp.Geometry.TYPE_REGION):
			{
				this.geomType = com.zalberio.dp.Geometry.TYPE_REGION;
				this.vectorGeometry = (VectorGeometry)geometry;
				this.vectorPoints = this.getPoints(this.vectorGeometry);
				break;
			}
		}
		return gPoints;
	}
	
	/**
	 * getDouble throws JSONException when x or y is missing or not numeric, and that ends the
	 * constructor's parse.
	 */
	private Map pointFromJSON(JSONObject jsonPoint) 
		throws JSONException
	{
		HashMap tempPointMap = new HashMap();
		tempPointMap.put("x", jsonPoint.getDouble("x"));
		tempPointMap.put("y", jsonPoint.getDouble("y"));
		return tempPointMap;
	}
	
	/**
	 * Writes two slots per map. If a map's x or y is absent or not a Double, the error is logged
	 * at debug level and the slots not yet written keep their default 0.0.
	 */
	public double[] getPointArray(Map thePointsMap[]) {
		double[] thePoints = new double[thePointsMap.length*2];
		for(int i=0; i < thePointsMap.length; i++) {
			try {
				thePoints[(2*i)] = ((Double)thePointsMap[i].get("x")).doubleValue();
				thePoints[((2*i)+1)] = ((Double)thePointsMap[i].get("y")).doubleValue();
			} catch (Exception e) {
				log.debug("",e);
			}
		}
		return thePoints;
	}
	
	/**
	 * dist is in the coordinate units of lineGeometry. The returned rings are inverse-transformed
	 * with the transformer stored by getTargetFeature, which must have run first.
	 */
	public double[][][] buffer(Geometry lineGeometry, double dist)
		throws Exception {
		
		/*
		 Create a buffer around a Geometry
		 param lineGeometry - JTS Geometry
		 param dist  - buffer distance
		 */
		
		/*
		 Create the buffer and store it in the bufferGeom field
		 */
		this.bufferGeom = lineGeometry.buffer(dist);
		
		/*
		 Convert back to an array
		 */
		double[][][] bufferPoints = JTSHelper.convertGeometryToArray(this.bufferGeom);
		
		/*
		 Transform back with the inverse transform
		 */
		for (double[][] pnts : bufferPoints) {
			// bufferPoints is indexed [polygon][ring][coordinate], and each ring is rewritten in
			// place pair by pair, so a ring of 10 values gets 5 inverse transforms.
			for (double[] rings : pnts) {
				DoublePoint mapBuffPoint;
				for (int j=0;j<rings.length/2;j++) {
					mapBuffPoint = new DoublePoint(rings[j*2],rings[j*2+1]);
					this.transformer.inverse(mapBuffPoint);
					rings[j*2] = mapBuffPoint.x;
					rings[j*2+1] = mapBuffPoint.y;
				}
			}
		}
		
		return bufferPoints;
	}
	
	/*
	 Returns the coordinates of the buffer, inverse-transformed.
	 */
	double[] getPoints () {
		double[] tempPointList;
		// Puts every coordinate of the buffer, across all polygons and rings, into one flat array,
		// so ring boundaries are not kept. bufferGeom must already be set by buffer.
		Coordinate[] mapJCoords = this.bufferGeom.getCoordinates();
		tempPointList = new double[(mapJCoords.length*2)];
		for(int i=0; i < mapJCoords.length; i++) {
			tempPointList[(2*i)] = mapJCoords[i].x;
			tempPointList[((2*i)+1)] = mapJCoords[i].y;
		}
		// One call inverse-transforms all pairs and writes over the same array.
		this.transformer.inverse(tempPointList,tempPointList.length / 2);
		return tempPointList;
	}
	
	/**
	 * Pairs the flat output of getPoints into DoublePoints; a 6-value array gives 3 points.
	 */
	DoublePoint[] getBufferPoints() {
		double[] tempPoints = this.getPoints();
		DoublePoint[] doublePoints = new DoublePoint[tempPoints.length/2];
		for(int i=0; i < doublePoints.length; i++) {
			doublePoints[i] = new DoublePoint(tempPoints[(2*i)],tempPoints[((2*i)+1)]);
		}
		return doublePoints;
	}
	
	/**
	 * Forward-transforms each x,y pair into a new array of the same length, leaving pointsTemp
	 * unchanged.
	 */
	double[] jtsFromPoints(CoordTransform ct,double[] pointsTemp) {
		double[] jtsPoints = new double[pointsTemp.length];
		DoublePoint tempPnt;
		for (int i=0;i<pointsTemp.length/2;i++) {
			tempPnt = new DoublePoint(pointsTemp[(2*i)],pointsTemp[((2*i)+1)]);
			ct.forward(tempPnt);
			jtsPoints[(2*i)] = tempPnt.x;
			jtsPoints[((2*i)+1)] = tempPnt.y;
		}
		return jtsPoints;
	}
	
	private double[][] getPoints(VectorGeometry geom) 
		throws Exception {
		// Rewinds first so reading starts at the first point list, even if the geometry was read
		// before.
		geom.rewind();
		
		// this code gets the points from the vectorGeometry.
		double[][] geomPoints = new double[geom.getPointListCount()][];
		PointList pointList = geom.getNextPointList();
		int i = 0;
		// Stops early if getNextPointList returns null, and any later entries of geomPoints stay
		// null.
		while (i < geom.getPointListCount() && pointList != null) {
			
			// Get the next point list from the multi-part geometry
			geomPoints[i] = new double[pointList.getPointCount() * 2];
			// Reads every point of this list in one call into geomPoints[i], as x,y pairs from
			// index 0.
			pointList.getNextPoints(geomPoints[i], 0, pointList.getPointCount());
			pointList = geom.getNextPointList();
			i++;
		}
		return geomPoints;
	}
	
	/**
	 * Stores ct in transformer for later buffer and getPoints calls; if geomType matches no case,
	 * the result is null.
	 */
	public Feature getTargetFeature(MapJ mapj, CoordTransform ct)
		throws Exception {
		this.transformer = ct;
		Feature targetFeature = (Feature)null;
		double[] jtsPoints = (double[])null;
		
		switch (this.geomType) {
			case (com.zalberio.dp.Geometry.TYPE_POINT):
			{
				// Transforms a new DoublePoint, so aPoint is not changed by the forward call.
				DoublePoint tempPoint = new DoublePoint(this.aPoint);
				ct.forward(tempPoint);
				targetFeature = mapj.getFeatureFactory().createPoint(tempPoint,null,null,null,null);
				break;
			}
			case (com.zalberio.dp.Geometry.TYPE_LINE):
			{
				// Only the first part is used, so any further parts of a multi-part line are not
				// in the feature.
				jtsPoints = this.jtsFromPoints(ct,this.vectorPoints[0]);
				targetFeature=mapj.getFeatureFactory().createPolyLine(jtsPoints,null,null,null,null);
				break;
			}
			case (com.zalberio.dp.Geometry.TYPE_REGION):
			{
				// Every ring is transformed, and all of them become rings of one region.
				double[][] jspVectorPoints = new double[this.vectorPoints.length][];
				for (int i=0;i<this.vectorPoints.length;i++) {
					jspVectorPoints[i] = this.jtsFromPoints(ct,this.vectorPoints[i]);
				}
				targetFeature=mapj.getFeatureFactory().createRegion(jspVectorPoints,null,null,null,null);
				break;
			}
		}

		return targetFeature;
	}
}
