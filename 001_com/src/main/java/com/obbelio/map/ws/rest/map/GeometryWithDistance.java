/*
 * Holds a point geometry, a string value and a distance. The constructor takes them in the order
 * geometry, value, distance, which is not the order of the fields.
 */
package com.obbelio.map.ws.rest.map;

import com.zalberio.util.DoublePoint;

public class GeometryWithDistance {

	private DoublePoint geometry;
	private double distance;
	private String value;

	public GeometryWithDistance(DoublePoint geometry, String value, double distance) {
		this.geometry = geometry;
		this.distance = distance;
		this.value = value;
	}

	public DoublePoint getGeometry() {
		return geometry;
	}

	public String getValue() {
		return value;
	}

	public double getDistance() {
		return distance;
	}

}
