package com.obbelio.map.ws.entity;

/**
 * The client's map settings kept in a state: image size, coordinate system, zoom unit and image
 * type; the other keys the client sent stay in the attributes.
 */
public class Config extends AbstractEntity {
	private int mapWidth;
	private int mapHeight;
	private String srs;
	private String unit;
	private String mimeType;

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
