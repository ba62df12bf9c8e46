/*
 * Holds a single zoom value with its unit; only the value can change after construction, and
 * toString prints just the number, e.g. Zoom(2.5f, "mi") gives "2.5".
 */
package com.obbelio.map.om;

import java.io.Serializable;

public class Zoom implements Serializable, Cloneable {

	private String unit;

	private float zoom;
	
	static final long serialVersionUID = -3759771786744542195L;


	public Zoom(float zoom, String unit) {
		this.zoom = zoom;
		this.unit = unit;
	}

	public String getUnit() {
		return unit;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public String toString() {
		return Float.toString(zoom);
	}

	public Object clone() throws CloneNotSupportedException {
		return (Zoom) super.clone();
	}
}
