/*
 * Geocodes one address from a map of input values through MMJClient and returns the candidates as
 * a DOM Document. setSSDJXPathContext and setInputValueMap must be called first.
 * getGeocodeResponse reads match constraints and the server URL from the JXPath context and builds
 * the input address from the map. It sends both to MMJClient.geocodeAddress and turns each
 * returned candidate into a GeocodedAddress through GeocodeResponseHelper. The fields keep the
 * response message and code of the latest call, and toXMLString runs a fresh geocode and
 * serializes its document.
 */
package com.obbelio.geocoder;

import com.obbelio.geocoder.response.Address;
import com.obbelio.geocoder.response.Coord;
import com.obbelio.geocoder.response.GeocodeResponseHelper;
import com.obbelio.geocoder.response.GeocodedAddress;
import com.obbelio.geocoder.response.Location;
import com.zalberio.mapmarker.GeocodeConstraints;
import com.zalberio.mapmarker.client.ClientGeocodeResponse;
import com.zalberio.mapmarker.client.MMJClient;
import com.zalberio.mapmarker.client.UniversalUserCandidateAddress;
import com.zalberio.mapmarker.client.UniversalUserInputAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

public class GeocoderMapMarker implements Geocoder{

	private Map values = null;
	private JXPathContext ssdContext = null;
	private String responseMessage;
	private int responseCode;

	public Document getGeocodeResponse() throws Exception {
			return getGeocodeResponse(null);
	}

	/**
	 * A null locale leaves out the ClientLocale property.
	 */
	public Document getGeocodeResponse(Locale locale) throws Exception {

		GeocodeConstraints geoCon = getGeocodeContraints(locale);
		ClientGeocodeResponse geoResp = getClientGeocodeResponse(geoCon);
		return buildResponseDocument(geoResp);
	}

	public String toXMLString() throws Exception{
		Document doc = getGeocodeResponse();
		XMLHelper parser = new XMLHelper();
		return parser.getXMLString(doc);
	}

	public void setSSDJXPathContext(JXPathContext ssdContext) {
		this.ssdContext = ssdContext;
	}

	public void setInputValueMap(Map values) {
		this.values = values;
	}

	/**
	 * Each preference and option is read as text from the JXPath context and set under a fixed
	 * constraint property name. Only fallbackToGeographic is skipped when its value is absent.
	 * Without a context set, the first getValue call throws NullPointerException.
	 */
	private GeocodeConstraints getGeocodeContraints(Locale locale) throws Exception{
		GeocodeConstraints geoCon = new GeocodeConstraints();
		
		// Get the client locale first.
		if (locale != null)
			geoCon.setProperty("ClientLocale",locale.toString());
		
		String maxCan = (String)ssdContext.getValue("capabilities/preferences/maxCandidates/text()");
		geoCon.setProperty("maxCandidatesReturned",maxCan);

		String closeMatch = (String)ssdContext.getValue("capabilities/preferences/closeMatchOnly/text()");
		geoCon.setProperty("closeMatchesOnly",closeMatch);

		String fallback = (String)ssdContext.getValue("capabilities/preferences/fallbackPC/text()");
		geoCon.setProperty("fallbackToPostal",fallback);

		String fallbackgeo = (String)ssdContext.getValue("capabilities/preferences/fallbackGEO/text()");
		if (fallbackgeo != null)
			geoCon.setProperty("fallbackToGeographic",fallbackgeo);
		
		String roadUnit = (String)ssdContext.getValue("capabilities/preferences/road/unit/text()");
		geoCon.setProperty("streetOffsetUnits",roadUnit);
		String roadOffset = (String)ssdContext.getValue("capabilities/preferences/road/offset/text()");
		geoCon.setProperty("OffsetFromStreet",roadOffset);

		String cornerUnit = (String)ssdContext.getValue("capabilities/preferences/corner/unit/text()");
		geoCon.setProperty("cornerOffsetUnits",cornerUnit);
		String cornerOffset = (String)ssdContext.getValue("capabilities/preferences/corner/offset/text()");
		geoCon.setProperty("OffsetFromCorner",cornerOffset);

		String houseNbr = (String)ssdContext.getValue("capabilities/options/houseNumber/text()");
		geoCon.setProperty("MustMatchAddrNum",houseNbr);
		String city = (String)ssdContext.getValue("capabilities/options/city/text()");
		geoCon.setProperty("MustMatchArea3",city);
		String street = (String)ssdContext.getValue("capabilities/options/street/text()");
		geoCon.setProperty("MustMatchMainAddr",street);
		String fsa = (String)ssdContext.getValue("capabilities/options/fsa/text()");
		geoCon.setProperty("MustMatchPostalCode",fsa);
		String region = (String)ssdContext.getValue("capabilities/options/region/text()");
		geoCon.setProperty("MustMatchArea1",region);

		return geoCon;
	}

	private ClientGeocodeResponse getClientGeocodeResponse(GeocodeConstraints geoCon) throws Exception{
		ClientGeocodeResponse geoResp = null;

		UniversalUserInputAddress input = new UniversalUserInputAddress();

		// A non-empty second address line is appended after " && ", so "12 Main St" and "Apt 4"
		// become "12 Main St && Apt 4".
		String mainAdresse = (String)values.get(GEOCODE_ADRESS_1);
		String adresse2 = (String)values.get(GEOCODE_ADRESS_2);
		if(adresse2 != null && !adresse2.equals(""))
			mainAdresse += " && " + adresse2;
		input.setMainAddress(mainAdresse);

		input.setAreaName3((String)values.get(GEOCODE_CITY));
		input.setAreaName1((String)values.get(GEOCODE_REGION));
		// The map must hold a country value; an empty string defaults to CAN.
		String country = (String)values.get(GEOCODE_COUNTRY);
		if(country.equals("")){
			country = "CAN";
		}
		input.setCountry(country);

		//special case if not canada ?
		String pc = (String)values.get(GEOCODE_POSTAL_CODE);
		// Codes of six or seven characters are split in two. "H2X 1Y4" contains a space, so the
		// text after the fourth character is kept, giving "H2X" and "1Y4"; "H2X1Y4" splits after
		// the third character. A code of any other length goes whole into PostCode1.
		if(pc.length() == 6 || pc.length() == 7){
			String pc1 = "";
			String pc2 = "";
			if(pc.indexOf(" ") != -1){
				pc1 = pc.substring(0,3);
				pc2 = pc.substring(4);
			}else{
				pc1 = pc.substring(0,3);
				pc2 = pc.substring(3);
			}
			input.setPostCode1(pc1);
			input.setPostCode2(pc2);
		}else{
			input.setPostCode1(pc);
		}

		// The server URL comes from the same context as the constraints.
		String serverUrl = (String)ssdContext.getValue("capabilities/service/serverURL/text()");

		geoResp = MMJClient.geocodeAddress(input,geoCon, serverUrl);
		// Stored so that getResponseMessage and getResponseCode report this call; before any call
		// they are null and 0.
		responseMessage = geoResp.getResponseMessage();
		responseCode = geoResp.getResponseCode();
		return geoResp;
}


	/**
	 * Keeps the order of the candidates, and each GeocodedAddress gets its 0-based index as id.
	 */
	private Document buildResponseDocument(ClientGeocodeResponse geoResp) throws Exception{
		int count = geoResp.candidateCount();
		GeocodeResponseHelper responseHelper = new GeocodeResponseHelper();

		responseHelper.setNumberOfAddresses(count);
		List geocodedAddressList = new ArrayList();
		for (int i=0; i < count ; i++) {
			UniversalUserCandidateAddress resultCadidate = new UniversalUserCandidateAddress();
			resultCadidate.copy(geoResp.candidateAt(i));

			// The document carries one SRS name, taken from the first candidate; with no
			// candidates none is set.
			if(i==0){
				//keep the srs of the first result
				responseHelper.setSrsName(resultCadidate.getCoordinateReferenceSystem());
			}

			Coord coord = new Coord();
			coord.setX(resultCadidate.getLocation().x);
			coord.setY(resultCadidate.getLocation().y);
			
		
			
			Location location = new Location();
			location.setCoord(coord);
			
			Address address = new Address();
			address.setCity(resultCadidate.getAreaName3());
			address.setCountry(resultCadidate.getCountry());
			// The formatted address and the main address pass through XMLHelper.replace with "&"
			// and "&amp;" before they go into the document.
			address.setFormattedAdress(XMLHelper.replace(resultCadidate.getFormattedStreetAddress(),"&","&amp;"));
			address.setNumber(resultCadidate.getAddressNumber() != null? resultCadidate.getAddressNumber():"");
			// A null PostCode2 is left off, so "H2X" and "1Y4" give "H2X1Y4", while a lone "H2X"
			// stays as it is.
			address.setPostalCode(resultCadidate.getPostCode1()+(resultCadidate.getPostCode2() != null? resultCadidate.getPostCode2():"" ));
			address.setRegion(resultCadidate.getAreaName1());
			// Pre-thoroughfare type, main address and post-directional are joined by single
			// spaces, with null parts as empty strings, so a null type, "Main St" and "N" give "
			// Main St N".
			address.setStreet(
					( resultCadidate.getPreThoroughfareType() != null? resultCadidate.getPreThoroughfareType():"")  + " " +
					(resultCadidate.getMainAddress()!=null? XMLHelper.replace(resultCadidate.getMainAddress(),"&","&amp;"):"") + " "+
					(resultCadidate.getPostDirectional()!=null? resultCadidate.getPostDirectional():""));
			
			

			GeocodedAddress ga = new GeocodedAddress();
			ga.setId(i);
			ga.setAddress(address);
			// The candidate's precision code becomes the match code.
			ga.setGeocodeMatchCode(resultCadidate.getPrecisionCode());
			ga.setLocation(location);
			geocodedAddressList.add(ga);
		}
		responseHelper.setGeocodedAddressList(geocodedAddressList);
		return responseHelper.getDocument();
	}


	public String getResponseMessage() {
		return responseMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
