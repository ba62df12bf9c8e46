package com.obbelio.map.ws.util.kml;

/**
 * A point of interest written as a KML placemark: its icon, name, snippet, description and
 * longitude/latitude.
 */
public class PlaceMarkPoint {
	private String name;
	private String snipet;
	private String description;
	private String iconStyleHref;
	private double longitude;
	private double latitude;

	public PlaceMarkPoint(String name, String snipet, String description, String iconStyleHref, double longitude, double latitude) {
		this.name = name;
		this.snipet = snipet;
		this.description = description;
		this.iconStyleHref = iconStyleHref;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getName() {
		return name;
	}

	public String getSnipet() {
		return snipet;
	}

	public String getDescription() {
		return description;
	}

	public String getIconStyleHref() {
		return iconStyleHref;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
