/*
 * Contract for a geocoding backend. The caller supplies an input map keyed by the GEOCODE_
 * constants and a JXPathContext over a service description document. It then asks for the result
 * as a DOM Document or an XML string, and reads a response code and message.
 */
package com.obbelio.geocoder;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

public interface Geocoder {

	/**
	 * GeocoderClient compares this, ignoring case, with the serverType text of the description.
	 */
	public static final String SERVER_TYPE_MAPMARKER = "MapMarker";

	public static final String GEOCODE_ADRESS_1 = "adress1";
	public static final String GEOCODE_ADRESS_2 = "adress2";
	public static final String GEOCODE_CITY = "city";
	public static final String GEOCODE_REGION = "region";
	public static final String GEOCODE_COUNTRY = "country";
	public static final String GEOCODE_POSTAL_CODE = "postalCode";
	public static final String GEOCODE_FSA = "fsa";
	
	public static final String RESPONSE_LOCATION_X = "locationX";
	public static final String RESPONSE_LOCATION_Y = "locationY";
	
	public Document getGeocodeResponse() throws Exception;
	public Document getGeocodeResponse(Locale locale) throws Exception;
	public String getResponseMessage();
	public int getResponseCode();
	public String toXMLString() throws Exception;
	public void setInputValueMap(Map values);
	public void setSSDJXPathContext(JXPathContext ssd);
}
