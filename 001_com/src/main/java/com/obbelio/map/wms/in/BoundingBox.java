package com.obbelio.map.wms.in;

/**
 * A bounding box of a WMS layer as read from the capabilities: its SRS and its extents.
 */
public class BoundingBox {

	private String srs;

	private double minx;

	private double miny;

	private double maxx;

	private double maxy;

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public double getMinx() {
		return minx;
	}

	public void setMinx(double minx) {
		this.minx = minx;
	}

	public double getMiny() {
		return miny;
	}

	public void setMiny(double miny) {
		this.miny = miny;
	}

	public double getMaxx() {
		return maxx;
	}

	public void setMaxx(double maxx) {
		this.maxx = maxx;
	}

	public double getMaxy() {
		return maxy;
	}

	public void setMaxy(double maxy) {
		this.maxy = maxy;
	}
}
