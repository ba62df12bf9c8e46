/*
 * String constants used as project setting keys; as interface fields they are implicitly public,
 * static and final.
 */
package com.obbelio.map.util;

public interface ProjectProperty {

	static final String TITLE = "title";
	static final String ACTIVE = "active";
	static final String DESCRIPTION = "description";
	/**
	 * The key text is "date", not the constant's name.
	 */
	static final String UPDATEDATE = "date";
	static final String PUBLISHDATE = "publishDate";
	static final String ZOOM_REF = "zoomRef";
	/**
	 * Ends in a dot, so it is a key prefix rather than a full key.
	 */
	static final String LANGUAGE_PREFIX = "language.";
	/**
	 * Unlike the other keys, this value is upper case and matches the constant's own name.
	 */
	static final String LANGUAGE_VALUE = "LANGUAGE_VALUE";
	static final String EMBED_ENABLED = "mwembed_enabled";
	static final String EMBED_ENABLED_EARTH = "mwembed_enabled_earth";
	static final String EMBED_DOMAINS = "mwembed_domains";
	static final String EMBED_SIZE = "mwembed_size";
	static final String EMBED_LANG = "mwembed_lang";
	/**
	 * Two separate keys, "transparency" and "transparent", that must not be confused.
	 */
	static final String TRANSPARENCY_IN_GOOGLE_MAPS = "transparency";
	static final String TRANSPARENT_IN_GOOGLE_MAPS = "transparent";
	static final String GEOCODING = "geocode";
	static final String GEOCODING_ENGINE = "geocode.engine";
	static final String ROUTING = "routing";
	static final String ROUTING_ENGINE = "routing.engine";
	static final String PROXIMITY = "proximity";
	static final String PROXIMITY_LAYER = "proximity.layer";
	static final String PROXIMITY_FIELD = "proximity.field";
	static final String GOOGLE_BACKGROUND_TYPE = "google.backgroundType";
	static final String GOOGLE_KML_PRIVATE_TOKEN = "google.kml.private.token";
	
}
