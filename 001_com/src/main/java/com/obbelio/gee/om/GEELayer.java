package com.obbelio.gee.om;

/**
 * One map layer of an Earth Enterprise server: where its tiles are served, and which channel
 * and version of the globe they come from.
 */
public class GEELayer {

	private String url;
	private String globe;
	private String label;
	private String geeName;
	private LayerType layerType;
	private LayerProjectionType projection;
	private int layerId;
	private int version;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setGlobe(String globe) {
		this.globe = globe;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGeeName(String geeName) {
		this.geeName = geeName;
	}

	public LayerType getLayerType() {
		return layerType;
	}

	public void setLayerType(LayerType layerType) {
		this.layerType = layerType;
	}

	public void setProjection(LayerProjectionType projection) {
		this.projection = projection;
	}

	public int getLayerId() {
		return layerId;
	}

	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
