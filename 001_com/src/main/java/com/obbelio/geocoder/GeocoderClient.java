/*
 * Picks and drives a Geocoder from a service description document. The first request reads
 * capabilities/service/serverType, and when that equals SERVER_TYPE_MAPMARKER ignoring case, it
 * builds a GeocoderMapMarker with the current input map and an XPath context over the document.
 * Later requests reuse that instance. Both getGeocodeResponse forms need the document and the map
 * set, else they throw a RuntimeException.
 */
package com.obbelio.geocoder;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

public class GeocoderClient {
	
	private Map inputValues = null;
	private Document ssd = null;
	private Geocoder geocoder = null;
	
	public GeocoderClient(Map values, Document ssd){
		this.inputValues = values;
		this.ssd = ssd;
	}
	
	public void setInputValueMap(Map values){
		this.inputValues = values;
	}
	public void setSSDDocument(Document ssd){
		this.ssd = ssd;
	}
	
	public Document getGeocodeResponse() throws Exception{
		if(this.ssd == null || this.inputValues == null){
			throw new RuntimeException("SSD Document or Input Values Map not SET.");
		}
		initGeocoder(this.ssd);
		return geocoder.getGeocodeResponse();
	}
	
	public Document getGeocodeResponse(Locale locale) throws Exception{
		if(this.ssd == null || this.inputValues == null){
			throw new RuntimeException("SSD Document or Input Values Map not set.");
		}
		initGeocoder(this.ssd);
		return geocoder.getGeocodeResponse(locale);
	}
	
	public String toXMLString() throws Exception {
		initGeocoder(this.ssd);
		return geocoder.toXMLString();
	}
	
	private void initGeocoder(Document ssd) throws Exception{
		// Once built, the geocoder keeps the map and context it got here, so later calls to the
		// setters do not reach it.
		if(geocoder == null){
			JXPathContext context = JXPathContext.newContext(ssd);
			String value = (String)context.getValue("capabilities/service/serverType/text()");
			if(value.equalsIgnoreCase(Geocoder.SERVER_TYPE_MAPMARKER)){
				//init for Mapmarker
				geocoder = new GeocoderMapMarker();
				geocoder.setInputValueMap(this.inputValues);
				geocoder.setSSDJXPathContext(context);
			}
		}
	}
	
	/**
	 * Before any geocoder exists this returns an empty string, and getResponseCode returns -1.
	 */
	public String getResponseMessage(){
		String message = "";
		if(geocoder != null){
			message = geocoder.getResponseMessage();
		}
		return message;
	}
	
	public int getResponseCode(){
		int code = -1;
		if(geocoder != null){
			code = geocoder.getResponseCode();
		}
		return code;
	}
}
