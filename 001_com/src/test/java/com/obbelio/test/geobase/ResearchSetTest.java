package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.geocoder.GeocoderClient;
import com.obbelio.test.WebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.jxpath.JXPathContext;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Research sets of the geobase (map.geobase.geocoder.struts.InitMapMarkerResearchSet, SaveMapMarkerResearchSet): made from
 * the folder's Add page, then edited from the folder's page, and geocoding with their settings.
 */
public class ResearchSetTest {
  @After
  public void logout() throws Exception {
    Data.logout();
  }

  @Test
  public void makesAResearchSetFromTheFoldersAddPageThenEditsItFromTheFolderAndGeocodesWithIt() throws Exception {
    WebApp.Answer add = WebApp.get(WebApp.link(Data.folderPage("gbresearch"), "Add a folder or a table"));
    WebApp.Answer page = WebApp.get(WebApp.path(WebApp.get(WebApp.link(add, "A research set")).location));
    WebApp.Answer saved = WebApp.submit(page, "map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do", "serverName", "towns",
        "maxCandidate", "5");
    assertTrue(saved.body, saved.body.contains("Research set towns saved in Projects Files/" + Data.PROJECT));
    File file = new File(Data.project(), "towns.ssd");
    String set = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    assertTrue(set, set.contains("<maxCandidates>5</maxCandidates>"));
    // the folder's row of the research set: its edit link opens it
    page = WebApp.get(WebApp.path(WebApp.get(WebApp.link(Data.folderPage(), "value=\"" + Data.PROJECT + "/towns.ssd\"", "edit")).location));
    assertTrue(page.body, page.body.contains("name=\"maxCandidate\" value=\"5\""));
    WebApp.submit(page, "map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do", "serverName", "towns", "maxCandidate", "1");
    set = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    assertTrue(set, set.contains("<maxCandidates>1</maxCandidates>"));

    // the set geocodes with its settings: one candidate of the street's two addresses
    Map<String, String> address = new HashMap<String, String>();
    address.put("adress1", "Rue Sherbrooke Ouest");
    address.put("city", "Montréal");
    address.put("region", "QC");
    address.put("country", "CAN");
    address.put("postalCode", "");
    Document answer = new GeocoderClient(address, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)).getGeocodeResponse();
    assertEquals("1", JXPathContext.newContext(answer).getValue("GeocodeResponse/GeocodeResponseList/@numberOfAddresses"));
  }
}
