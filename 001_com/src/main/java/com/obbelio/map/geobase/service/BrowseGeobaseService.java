/*
 * Declares a JAX-RPC service that reports the browse-geobase endpoint address and supplies
 * BrowseGeobase stubs, optionally bound to a caller-given URL.
 */
package com.obbelio.map.geobase.service;

public interface BrowseGeobaseService extends javax.xml.rpc.Service {
    public String getbrowseGeobaseAddress();

    public BrowseGeobase getbrowseGeobase() throws javax.xml.rpc.ServiceException;

    public BrowseGeobase getbrowseGeobase(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
