/*
 * Struts fills each field from the request parameter named after its bean property, and the
 * getters return the values unchanged. No field is parsed, defaulted or checked here, so empty or
 * null values pass straight through to whoever reads the form.
 */
package com.obbelio.map.geobase;

import org.apache.struts.action.ActionForm;

/**
 * Struts form carrying a MapInfo connection to create or update: its name, driver, url,
 * account, whether it is an X/Y connection, and its pool settings as text.
 */
public class UpdateMIConnectionFileForm extends ActionForm {

    private String name;

    private String driver;

    private String url;

    private String user;

    /**
     * Kept as the plain String that was posted.
     */
    private String password;

    /**
     * The bean property is "is_xy", taken from getIs_xy and setIs_xy, so the request parameter
     * must use that exact name, underscore included. The flag is held as text rather than as a
     * boolean.
     */
    private String is_xy;

    /**
     * The four pool settings that follow stay Strings, so converting them to numbers, and handling
     * bad input, is left to the code that reads the form.
     */
    private String prestart;

    private String max;

    private String timeout;

    private String prefetch;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getIs_xy() {
        return is_xy;
    }

    public void setIs_xy(String is_xy) {
        this.is_xy = is_xy;
    }

    public String getPrestart() {
        return prestart;
    }

    public void setPrestart(String prestart) {
        this.prestart = prestart;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getPrefetch() {
        return prefetch;
    }

    public void setPrefetch(String prefetch) {
        this.prefetch = prefetch;
    }
}
