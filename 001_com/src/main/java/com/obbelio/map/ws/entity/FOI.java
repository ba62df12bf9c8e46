/*
 * Holds a longitude, latitude and description and writes them as a JSON object whose three values
 * are all quoted strings, with the description escaped.
 */
package com.obbelio.map.ws.entity;

import org.json.simple.JSONValue;

public class FOI {
	double longitude;
	double latitude;
	String description;
	public FOI(double longitude, double latitude, String description) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.description = description;
	}
	public String toJson() {
		return "{" +
				"\"LONGITUDE\": \"" + longitude + "\"," +
				"\"LATITUDE\": \"" + latitude + "\"," +
				"\"DESCRIPTION\": \"" + JSONValue.escape(description) + "\"" +
				"}";
	}
}
