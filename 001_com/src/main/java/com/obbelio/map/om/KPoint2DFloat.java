package com.obbelio.map.om;

import java.awt.geom.Point2D;

/**
 * A point in float precision, such as the center of a geoset; serializable and cloneable.
 */
public class KPoint2DFloat extends Point2D.Float {

	static final long serialVersionUID = 1L;

	public KPoint2DFloat(float x, float y) {
		super(x, y);
	}
}
