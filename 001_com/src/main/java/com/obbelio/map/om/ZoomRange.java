/*
 * Holds a minimum and maximum zoom with a unit and an active flag; the three-argument constructor
 * leaves the range active. Clone is a field-by-field copy, which suffices because all fields are
 * primitives or a String. toString shows every field, e.g. ZoomRange(1.0f, 10.0f, "mi") gives
 * "ZoomRange[min=1.0,max=10.0,unit=mi,active=true]".
 */
package com.obbelio.map.om;

import java.io.Serializable;

public class ZoomRange implements Serializable, Cloneable {

	private String unit;

	private float zoomMax;

	private float zoomMin;
	
	private boolean active = true;

	static final long serialVersionUID = -6107009854267788129L;

	public ZoomRange(float zoomMin, float zoomMax, String unit) {
		this.zoomMin = zoomMin;
		this.zoomMax = zoomMax;
		this.unit = unit;
	}
	public ZoomRange(float zoomMin, float zoomMax, String unit, boolean active) {
		this.zoomMin = zoomMin;
		this.zoomMax = zoomMax;
		this.unit = unit;
		this.active = active;
	}

	public float getMax() {
		return zoomMax;
	}

	public void setMax(float zoom) {
		this.zoomMax = zoom;
	}

	public float getMin() {
		return zoomMin;
	}

	public void setMin(float zoom) {
		zoomMin = zoom;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unitAbbr) {
		unit = unitAbbr;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String toString() {
		return "ZoomRange[min=" + zoomMin + ",max=" + zoomMax + ",unit=" + unit + ",active=" + active + "]"; //$NON-NLS-1$
	}

	public Object clone() throws CloneNotSupportedException {
		return (ZoomRange) super.clone();
	}
}
