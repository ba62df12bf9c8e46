package com.obbelio.map.ws.entity;

import java.util.List;

/**
 * Wrapper for the data of a client request: its common values typed, all of them in the attributes.
 */
public class RequestParams extends AbstractEntity {
	private Bounds bounds;
	private List<LayerStatus> layersStatus;
	private Point center;
	private double zoom;
	private String srs;
	private String unit;

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public void setLayersStatus(List<LayerStatus> layersStatus) {
		this.layersStatus = layersStatus;
	}

	public void setCenter(Point center) {
		this.center = center;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
