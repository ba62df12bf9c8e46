package com.obbelio.map.geobase;

/**
 * fixed folder name that share the http
 * session within this map session<br>
 * This could mean loading data in the
 * server.
 */
public interface HttpSessionRootFolder {
    /**
     * IMPORTANT: keep that constant stable
     */
    static final String RK_DISPLAY_NAME = "root.httpSessionData.display.name";

    /**
     * this prefix is a reserved prefix
     * and used when we organise root
     * folders
     */
    static final String PREFIX = "httpSessionData";
    
    /**
     * This key is used to put the class ObbelioHttpSession
     * in the data model.
     */
    static final String K_HTTP_SESSION_BINDING = "com.obbelio.map.geobase.root.http.session";    
}
