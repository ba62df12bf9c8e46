package com.obbelio.map.ws.entity;

/**
 * The zoom limits of a layer or of its labels; they apply only when active.
 */
public class ZoomRange {
	private boolean active;
	private String unit;
	private double minZoom;
	private double maxZoom;

	public ZoomRange(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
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

	public double getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(double maxZoom) {
		this.maxZoom = maxZoom;
	}
}
