/*
 * Implements HttpSession as a plain in-memory object identified by the id given at construction,
 * with its attributes in one map. The value methods (getValue, putValue, removeValue) and the
 * attribute methods share that map, so a value stored with putValue is visible through
 * getAttribute and can be removed with removeAttribute.
 */
package com.obbelio.map.ws.http;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class ServiceHttpSession implements HttpSession {
    /**
     * Raw HashMap that accepts null names and values, so getAttribute returns null both for a
     * missing name and for a name stored with a null value.
     */
    private HashMap attributes;
    private long creationTime;
    private long lastAccessedTime;
    private String id;
    private int maxInactiveInterval;

    /**
     * Both timestamps come from the clock at construction, and no method here updates
     * lastAccessedTime afterwards; maxInactiveInterval starts at 1800, which HttpSession defines
     * in seconds (30 minutes).
     */
    public ServiceHttpSession(String id) {
        this.attributes = new HashMap();
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = System.currentTimeMillis();
        this.id = null;
        this.maxInactiveInterval = 1800;

        this.id = id;
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        throw new RuntimeException(
                "ServiceHttpSession: Not implemented yet");
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public String getId() {
        return this.id;
    }

    public long getLastAccessedTime() {
        return this.lastAccessedTime;
    }

    public int getMaxInactiveInterval() {
        return this.maxInactiveInterval;
    }

    public ServletContext getServletContext() {
        throw new RuntimeException(
                "ServiceHttpSession: Not implemented yet");
    }

    public HttpSessionContext getSessionContext() {
        throw new RuntimeException(
                "ServiceHttpSession: Not implemented yet");
    }

    public Object getValue(String name) {
        return this.attributes.get(name);
    }

    public String[] getValueNames() {
        throw new RuntimeException(
                "ServiceHttpSession: Not implemented yet");
    }

    public void invalidate() {

    }

    public boolean isNew() {
        throw new RuntimeException(
                "ServiceHttpSession: Not implemented yet");
    }

    public void putValue(String name, Object value) {
        this.attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        this.attributes.remove(name);
    }

    public void removeValue(String name) {
        this.attributes.remove(name);
    }

    public void setAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    /**
     * Stored as given with no range check; nothing in this class acts on it.
     */
    public void setMaxInactiveInterval(int interval) {
        this.maxInactiveInterval = interval;
    }
}
