package com.obbelio.locate;

import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DefaultRule returns the location specified in the "location" property.
 * 
 */
public class DefaultRule extends AbstractRule {

    /**
     * Constructor that uses the parent constructor to copy the XML rule
     * configuration into local DOM tree
     * 
     * @param rule
     * @throws Exception
     */
    public DefaultRule(Node rule) throws Exception {
        super(rule);
    }

    /**
     * Finds only one location defined by the parameter "location" of this rule
     * 
     * @see com.obbelio.locate.AbstractRule#locate(java.util.Map, java.util.Map)
     */
    public Document locate(Map parameters, Map context) {
        // location must be "x,y", e.g. "-73.5,45.5". A missing second value throws
        // NoSuchElementException.
        String loc = getParameter("location");
        StringTokenizer st = new StringTokenizer(loc, ",");
        String x = st.nextToken();
        String y = st.nextToken();
        LocationSet locationSet = new LocationSet();
        locationSet.setRule(this.getName());
        // The 0, 0 position is replaced by setPoint just below.
        Location location = Location.create(new Location.Attribute("Description"), "Default location", 0, 0,
                "Earth Projection 1, 0");
        location.setPoint(x, y);
        // preferredZoom must hold a value and a unit separated by a space, e.g. "20 km".
        StringTokenizer zoom = new StringTokenizer(getParameter("preferredZoom"), " ");
        location.setZoom(zoom.nextToken(), zoom.nextToken());
        locationSet.addLocation(location);
        // Later rules can read this result under the rule name.
        context.put(getName(), locationSet);
        return locationSet.toDOM();
    }
}
