/*
 * Contract for a stored geocoder server: an id, save and delete, the capabilities document, and
 * the name and type read from it. MapMarker is the one type constant defined.
 */
package com.obbelio.map.server.geocoder;

import org.w3c.dom.Document;

public interface GeocoderServer
{
    public static final String SERVER_TYPE_MAPMARKER = "MapMarker"; 

    public int getServerId();

    public void setServerId(int id);

    public void save() throws Exception;

    public void delete() throws Exception;

    public Document getCapabilities() throws Exception;

    public void setCapabilities(Document capabilities) throws Exception;

    public String getServerName();

    public String getServerType();
}
