package com.obbelio.gee.wms.map;

import com.obbelio.gee.om.GEELayer;
import com.obbelio.gee.om.LayerProjectionType;

import java.awt.Color;
import java.util.List;

/**
 * What a static map image is made of: its centre in longitude and latitude, the zoom level, the
 * size in pixels, the layers drawn in list order, their projection and the colour shown where no
 * tile covers the image.
 */
public class GoogleStaticMapsParameters {

	private double longitude;
	private double latitude;
	private int zoomLevel;
	private int width;
	private int height;
	private List<GEELayer> layers;
	private LayerProjectionType projection;
	private Color backgroundColor;

	public GoogleStaticMapsParameters(double longitude, double latitude, int zoomLevel, int width,
			int height, List<GEELayer> layers, LayerProjectionType projection, Color backgroundColor) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.zoomLevel = zoomLevel;
		this.width = width;
		this.height = height;
		this.layers = layers;
		this.projection = projection;
		this.backgroundColor = backgroundColor;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public List<GEELayer> getLayers() {
		return layers;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}
}
