/*
 * Struts fills these fields from the request parameters of the same property names through the
 * setters, and the getters return them exactly as stored. Every value is held as a String, with no
 * parsing or checking in the form.
 */
package com.obbelio.map.geobase;

import org.apache.struts.action.ActionForm;

/**
 * Struts form carrying a database connection entered by hand, or the name of a MapInfo
 * connection to use instead.
 */
public class ManConnectionForm extends ActionForm {

    /**
     * The name of an existing MapInfo connection, used as an alternative to the hand-entered
     * fields below.
     */
    private String connectionName;

    private String driver;

    private String url;

    private String serverName;

    /**
     * Held as text, so a non-numeric or empty port is accepted here unchanged.
     */
    private String port;

    private String instance;

    private String user;

    /**
     * Stored and returned as the plain String that was posted.
     */
    private String password;

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
