/*
 * Chooses a hit command by geometry type: line, point or region. A type of 0 means the type is
 * read from the layer, and any type other than these three gives null.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.util.MapJUtil;
import com.zalberio.dp.Geometry;
import com.zalberio.mapj.FeatureLayer;

public class HitCommandFactory {

	public static HitCommand create(FeatureLayer layer)
			throws Exception {
		return (HitCommandFactory.create(layer, 0));
	}
	
	public static HitCommand create(FeatureLayer layer, int geom)
	throws Exception {
		// 0: take the geometry type from the layer
		if (geom == 0){
			geom = MapJUtil.getGeometryType(layer);
		}
		
		// line
		if ( geom == Geometry.TYPE_LINE){
			return (new LineHitCommand());
		}
		
		// point
		if (geom == Geometry.TYPE_POINT){
			return (new PointHitCommand());
		}
		
		// region
		if (geom == Geometry.TYPE_REGION){
			return (new RegionHitCommand());
		}
		
		return null;
	}
	
}
