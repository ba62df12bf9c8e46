/*
 * Keeps a server's capabilities XML as a DOM and exposes its preferences, options and
 * country/region selection as getters and setters. The constructors load or receive the Document
 * and create a ParserHelper. Getters read through one JXPathContext, built lazily over that
 * Document and reused. Setters edit the same DOM in place, either by tag name through ParserHelper
 * or by scoped element lookups. Region selections are stored as country elements, each holding a
 * code and a regions list of codes, and pass through the API as "country:region" strings.
 */
package com.obbelio.map.server.geocoder;

import com.obbelio.util.ParserHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/*
 * This class loads the capabilities XML for a Map Marker server. It then 
 * stores it's instance DOM.
 * It consults the DOM for instance state.
 */
public class MapMarkerServer extends AbstractGeocoderServer {

    private static final Log log = LogFactory.getLog(MapMarkerServer.class);

    /**
     * Loads the capabilities registered under "MapMarker"; any checked failure is rethrown
     * unchecked, so no instance exists without a capabilities document.
     */
    public MapMarkerServer() {
        try {
            capabilities = loadDefaultCapabilities("MapMarker");
            init();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Starts a new Servers, inits, fetches and parses the capabilities
     * referenced. Throws exception if cannot read the capabilities.
     */
    public MapMarkerServer(String xmlPath) {
        try {
            capabilities = loadCapabilities(xmlPath);
            init();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public MapMarkerServer(File xmlFile) {
        try {
            capabilities = loadCapabilities(xmlFile);
            init();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates the ParserHelper that the tag-name setters rely on; every constructor must reach
     * this or set it directly, as the id constructor does.
     */
    private void init() throws Exception {
        parserHelper = new ParserHelper();
    }

    /**
     * Takes an existing Document without reloading it; only the reference is stored, so setters
     * modify the caller's DOM.
     */
    public MapMarkerServer(int id, Document capabilities) {
        this.serverId = id;
        this.capabilities = capabilities;
        parserHelper = new ParserHelper();
    }

    /*
	 * Returns the maximum number of candidates to return.
	 */
    public String getMaxCandidate() {
        // Each getter repeats this guard, so any getter may be called first, and all of them share
        // the one context built over capabilities.
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        // Returns the raw text of preferences/maxCandidates as a string, with no numeric parsing.
        return (String) context.getValue("capabilities/preferences/maxCandidates/text()");
    }

    public void setMaxCandidate(String maxCandidate) {
        // Locates the node by the bare tag name "maxCandidates" through ParserHelper, while the
        // getter uses the full preferences path.
        parserHelper.updateNodeValue(capabilities, "maxCandidates", maxCandidate);
    }

    /**
	 * This setting specifies if the street is used. If true, then tries to find
	 * an exact street match (within the city, province, etc...) If no results
	 * are found, then 'falls back' and attempts to find any postal code within
	 * the city,province, etc. If this setting specifies NOT to fall back, then
	 * no further results are attempted.
	 */

    public boolean isFallbackPostal() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        String value = (String) context.getValue("capabilities/preferences/fallbackPC/text()");
        // new Boolean(String) is true only for "true" in any letter case; null or other text such
        // as "yes" or "1" gives false.
        return new Boolean(value).booleanValue();
    }

    public void setFallbackPostal(boolean fallback) {
        // Concatenating with "" writes "true" or "false", the forms that the getter parses back.
        parserHelper.updateNodeValue(capabilities, "fallbackPC", fallback + "");
    }

    public boolean isCloseMatchOnly() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        String value = (String) context.getValue("capabilities/preferences/closeMatchOnly/text()");
        return new Boolean(value).booleanValue();
    }

    public void setCloseMatchOnly(boolean claseMatch) {
        parserHelper.updateNodeValue(capabilities, "closeMatchOnly", claseMatch + "");
    }

    public String getCornerUnit() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        return (String) context.getValue("capabilities/preferences/corner/unit/text()");

    }

    /**
     * The tag names "unit" and "offset" occur under both corner and road, so the setter first
     * takes the first "corner" element in document order and edits only its unit child. If no
     * corner element exists, elem is null and the update throws NullPointerException.
     */
    public void setCornerUnit(String cUnit) {

        Element eParent = null;
        NodeList nList = capabilities.getElementsByTagName("corner");

        Element elem = (Element) nList.item(0);
        updateElementChildValue(elem, "unit", cUnit);

    }

    public String getRoadUnit() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        return (String) context.getValue("capabilities/preferences/road/unit/text()");
    }

    /**
     * Scoped to the first "road" element for the same reason as the corner setters, so its unit is
     * edited without touching corner/unit.
     */
    public void setRoadUnit(String value) {

        Element eParent = null;
        NodeList nList = capabilities.getElementsByTagName("road");

        Element elem = (Element) nList.item(0);
        updateElementChildValue(elem, "unit", value);

    }

    public String getRoadOffset() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        return (String) context.getValue("capabilities/preferences/road/offset/text()");
    }

    public void setRoadOffset(String value) {

        Element eParent = null;
        NodeList nList = capabilities.getElementsByTagName("road");

        Element elem = (Element) nList.item(0);
        updateElementChildValue(elem, "offset", value);

    }

    public String getCornerOffset() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        return (String) context.getValue("capabilities/preferences/corner/offset/text()");
    }

    /**
     * Edits the offset child of the first "corner" element, keeping road/offset unchanged.
     */
    public void setCornerOffset(String value) {

        Element eParent = null;
        NodeList nList = capabilities.getElementsByTagName("corner");

        Element elem = (Element) nList.item(0);
        updateElementChildValue(elem, "offset", value);

    }

    public boolean isOptCity() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        String value = (String) context.getValue("capabilities/options/city/text()");
        return new Boolean(value).booleanValue();
    }

    public void setOptCity(boolean city) {
        parserHelper.updateNodeValue(capabilities, "city", city + "");
    }

    public boolean isOptFsa() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        String value = (String) context.getValue("capabilities/options/fsa/text()");
        return new Boolean(value).booleanValue();
    }

    public void setOptFsa(boolean fsa) {
        parserHelper.updateNodeValue(capabilities, "fsa", fsa + "");
    }

    public boolean isOptHouseNumber() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        String value = (String) context.getValue("capabilities/options/houseNumber/text()");
        return new Boolean(value).booleanValue();
    }

    public void setOptHouseNumber(boolean number) {
        parserHelper.updateNodeValue(capabilities, "houseNumber", number + "");
    }

    public boolean isOptProvince() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        // The province option is stored in an element named "region", distinct from the region
        // code elements under territories.
        String value = (String) context.getValue("capabilities/options/region/text()");
        return new Boolean(value).booleanValue();
    }

    public void setOptProvince(boolean province) {
        parserHelper.updateNodeValue(capabilities, "region", province + "");
    }

    public boolean isOptStreet() {
        if (context == null)
            context = JXPathContext.newContext(capabilities);

        String value = (String) context.getValue("capabilities/options/street/text()");
        return new Boolean(value).booleanValue();
    }

    public void setOptStreet(boolean street) {
        parserHelper.updateNodeValue(capabilities, "street", street + "");
    }

    /*
	 * The country is stored in list of: <countries> <country> <code> </code>
	 * <regions> <code></code>* </regions> </country>* </countries>
	 */

    public String[] getSelectedRegions() {

        // For each selected country, collects the codes under that country's regions and prefixes
        // them with the country code. For example, country CA with regions ON and QC yields
        // "CA:ON" and "CA:QC". Any exception, including a null country array, is logged, and the
        // method then returns null rather than an empty array.
        String[] sRegions = null;
        String[] countries = getSelectedCountries();
        List regions = new ArrayList();
        if (context == null)
            context = JXPathContext.newContext(capabilities);
        try {
            for (int i = 0; i < countries.length; i++) {

                String cCode = countries[i];

                // Selects the country whose code child equals cCode; "//code" matches code
                // elements at any depth below regions.
                String path = "capabilities/territories/countries/country[code=" + "\"" + cCode + "\"]/regions//code";
                Iterator it = context.iterate(path);
                while (it.hasNext()) {
                    String code = (String) it.next();
                    regions.add(cCode + ":" + code);
                }
            }

            sRegions = new String[regions.size()];
            regions.toArray(sRegions);

        } catch (Exception ex) {
            log.error(ex);
        }

        return sRegions;
    }

    public String[] getSelectedCountries() {
        List countries = new ArrayList();
        String[] sCountries = null;
        try {
            if (context == null)
                context = JXPathContext.newContext(capabilities);
            // country/code matches only code elements that are direct children of a country, so
            // region codes under regions are excluded. The order is document order, and duplicates
            // are kept.
            Iterator it = context.iterate("capabilities//country/code");
            while (it.hasNext()) {
                String code = (String) it.next();
                countries.add(code);
            }

            sCountries = new String[countries.size()];
            countries.toArray(sCountries);
        } catch (Exception ex) {
            log.error("", ex);
        }
        return sCountries;
    }

    public void setSelectedCountries(String[] selectedCountries) {

    }

    /* Expects entries of the form country:region and rebuilds the country tags. */
    public void setSelectedRegions(String[] selectedRegions) {
        // All existing country elements are removed before parsing, so the given array replaces
        // the whole selection; an empty array leaves the countries element empty.
        removeCountryTAGs();

        Map countries = new HashMap();

        List regions = new ArrayList();

        // Each entry is split on ':'; an entry with no ':' makes the second nextToken throw
        // NoSuchElementException, and tokens after the second are ignored.
        for (int i = 0; i < selectedRegions.length; i++) {

            StringTokenizer st = new StringTokenizer(selectedRegions[i], ":");
            String c = st.nextToken();
            String r = st.nextToken();
            // Groups regions by country: "CA:ON", "CA:QC", "US:NY" give CA to [ON, QC] and US to
            // [NY]. Duplicate regions are kept.
            if (countries.containsKey(c)) {
                regions = (List) countries.get(c);
                regions.add(r);
                countries.put(c, regions);
            } else {
                regions = new ArrayList();
                regions.add(r);
                countries.put(c, regions);
            }

        }

        insertCountryTAGs(countries);
    }

    private void removeCountryTAGs() {

        // getElementsByTagName returns a live NodeList that shrinks with each removal, so the loop
        // removes item(0) a fixed count of times, taken before the loop. Each country must be a
        // direct child of the first countries element, or removeChild throws a DOMException.
        NodeList existingLayer = capabilities.getElementsByTagName("country");
        NodeList nlCountriesL = capabilities.getElementsByTagName("countries");
        Element countries = (Element) nlCountriesL.item(0);
        int count = existingLayer.getLength();
        for (int i = 0; i < count; i++) {
            Node nLayer = existingLayer.item(0);
            countries.removeChild(nLayer);
        }
    }

    /*
	 * Builds this structure: <countries> <country> <code> </code> <regions>
	 * <code></code> </regions> </country> </countries>
	 */
    private void insertCountryTAGs(Map countries) {

        // New country elements are appended to the first countries element in HashMap iteration
        // order, which need not match input order.
        NodeList nlCountries = capabilities.getElementsByTagName("countries");
        Element eCountries = (Element) nlCountries.item(0);

        Set keys = countries.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String country = (String) it.next();
            Element eCountry = capabilities.createElement("country");
            Element eCCode = capabilities.createElement("code");
            Text tCCode = capabilities.createTextNode(country);
            eCCode.appendChild(tCCode);
            eCountry.appendChild(eCCode);

            Element eRegions = capabilities.createElement("regions");

            List regions = (List) countries.get(country);
            // Region codes within one country keep the order in which they appeared in the input.
            for (int i = 0; i < regions.size(); i++) {
                String region = (String) regions.get(i);
                Element eRCode = capabilities.createElement("code");
                Text tRCode = capabilities.createTextNode(region);
                eRCode.appendChild(tRCode);
                eRegions.appendChild(eRCode);
            }

            eCountry.appendChild(eRegions);
            eCountries.appendChild(eCountry);
        }

    }

    /* this method sets the text of the named child element to the value. */
    private void updateElementChildValue(Element eLayer, String nodeName, String value) {
        // Finds the first descendant with the given name and replaces its first child node with
        // the new text; an empty element gets the text appended instead. A missing child element
        // gives a NullPointerException.
        Text tValue = capabilities.createTextNode(value);
        NodeList nlStyle = eLayer.getElementsByTagName(nodeName);
        Element eStyle = (Element) nlStyle.item(0);
        NodeList nlStyleText = eStyle.getChildNodes();
        Node nStyle = nlStyleText.item(0);
        if (nStyle != null)
            eStyle.replaceChild(tValue, nStyle);
        else
            eStyle.appendChild(tValue);

    }

}
