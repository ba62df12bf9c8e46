/*
 * Contract for testing whether point x, y touches a feature of a layer, with getters for the map,
 * layer and feature involved.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Feature;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoubleRect;

import java.util.Vector;

public interface HitCommand {
	
	public boolean isHit( MapWrapper mapWrapper, FeatureLayer selectedLayer,Feature feature, double x, double y);
	
	public Feature getFeature();
	
	public MapWrapper getMapWrapper();
	
	public FeatureLayer getLayer();
	
	public int getBufferRectangleSize();
	
	public DoubleRect buildPointBuffer(double x, double y, int width, int height);
	
	public Vector buildColumnNamesVector(FeatureLayer selectedLayer) throws Exception;

}
