/*
 * Each test builds a fresh geocoding server and applies a few settings to it. It then geocodes one
 * address through a client built on the server's capabilities and checks the answer document with
 * XPath queries. The geocode helper does all of that, so each test holds only the address, the
 * settings and the expected values: match codes, the number of candidates and fields of the chosen
 * address.
 */
package com.obbelio.test.admin;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.Test;
import org.w3c.dom.Document;

import com.obbelio.geocoder.GeocoderClient;
import com.obbelio.map.server.geocoder.MapMarkerServer;

/** Geocoding an address with a new server's settings: matching and the candidates answered. */
public class GeocodeRulesTest {

  private static JXPathContext geocode(String address, String city, String country, String postalCode,
      String... settings) throws Exception {
    MapMarkerServer server = new MapMarkerServer();
    // Settings come as name/value pairs, and the i + 1 bound skips a trailing name that has no
    // value. Any name other than maxCandidates or fallbackPC sets the house-number option, which
    // is how "houseNumber" reaches it.
    for (int i = 0; i + 1 < settings.length; i += 2) {
      if (settings[i].equals("maxCandidates")) {
        server.setMaxCandidate(settings[i + 1]);
      } else if (settings[i].equals("fallbackPC")) {
        server.setFallbackPostal(Boolean.parseBoolean(settings[i + 1]));
      } else {
        server.setOptHouseNumber(Boolean.parseBoolean(settings[i + 1]));
      }
    }
    Map<String, String> values = new HashMap<String, String>();
    values.put("adress1", address);
    values.put("adress2", "");
    values.put("city", city);
    values.put("region", "");
    values.put("country", country);
    values.put("postalCode", postalCode);
    Document answer = new GeocoderClient(values, server.getCapabilities()).getGeocodeResponse();
    return JXPathContext.newContext(answer);
  }

  private static Object value(JXPathContext answer, String path) {
    return answer.getValue(path);
  }

  @Test
  public void anExactAddressComesFirstWithItsPositionAndJoinedPostalCode() throws Exception {
    JXPathContext answer = geocode("1200 rue Sherbrooke ouest", "Montreal", "", "H3A 1H6");
    assertEquals("EPSG:4326", value(answer, "GeocodeResponse/SrsName"));
    assertEquals("S1", value(answer, "GeocodeResponse/GeocodeResponseList/GeocodedAddress[@id='0']/GeocodeMatchCode"));
    assertEquals("1200", value(answer, "GeocodeResponse/GeocodeResponseList/GeocodedAddress[@id='0']/Address/Number"));
    // The postal code was sent as "H3A 1H6" and comes back with its space removed.
    assertEquals("H3A1H6", value(answer, "GeocodeResponse/GeocodeResponseList/GeocodedAddress[@id='0']/Address/PostalCode"));
    assertEquals("S2", value(answer, "GeocodeResponse/GeocodeResponseList/GeocodedAddress[@id='1']/GeocodeMatchCode"));
    // With no settings given, two candidates come back, ranked with ids 0 and 1.
    assertEquals("2", value(answer, "GeocodeResponse/GeocodeResponseList/@numberOfAddresses"));
  }

  @Test
  public void theMaximumOfCandidatesAndTheHouseNumberOptionNarrowTheAnswer() throws Exception {
    // Each setting is tried alone on the same address, and each leaves a single candidate.
    assertEquals("1", value(geocode("1200 Rue Sherbrooke Ouest", "", "CAN", "", "maxCandidates", "1"),
        "GeocodeResponse/GeocodeResponseList/@numberOfAddresses"));
    assertEquals("1", value(geocode("1200 Rue Sherbrooke Ouest", "", "CAN", "", "houseNumber", "true"),
        "GeocodeResponse/GeocodeResponseList/@numberOfAddresses"));
  }

  @Test
  public void anUnknownStreetFallsBackToItsPostalCodeOnlyWhenSetTo() throws Exception {
    // With no settings given, an unknown street is answered from its postal code alone, with match
    // code Z1 and the city of that code. Turning fallbackPC off leaves no candidate at all.
    JXPathContext answer = geocode("9 Nowhere Lane", "", "CAN", "G1R4S9");
    assertEquals("Z1", value(answer, "GeocodeResponse/GeocodeResponseList/GeocodedAddress/GeocodeMatchCode"));
    assertEquals("Québec", value(answer, "GeocodeResponse/GeocodeResponseList/GeocodedAddress/Address/City"));
    assertEquals("0", value(geocode("9 Nowhere Lane", "", "CAN", "G1R4S9", "fallbackPC", "false"),
        "GeocodeResponse/GeocodeResponseList/@numberOfAddresses"));
  }
}
