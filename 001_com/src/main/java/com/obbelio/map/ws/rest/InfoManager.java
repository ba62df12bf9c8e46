/*
 * Keeps a process-wide list of Service servlets. Each Service constructor adds itself here, and
 * getInfo returns a read-only view of them in the order they registered.
 */
package com.obbelio.map.ws.rest;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class InfoManager {

    private static InfoManager instance = new InfoManager();
    private Collection<Service> services = new LinkedList<Service>();

    public static InfoManager get() {
        return instance;
    }

    private InfoManager() {
    }

    public void addService(Service service) {
        services.add(service);
    }

    public Collection<Service> getInfo() {
        return Collections.unmodifiableCollection(services);
    }
}
