/*
 * Remote contract for listing geobase folders and datasources and reading a datasource's metadata.
 */
package com.obbelio.map.geobase.service;

public interface BrowseGeobase extends java.rmi.Remote {

    public MetadataElement[] getMetadata(String in0) throws java.rmi.RemoteException;
    public BrowseElement[] browse(String in0) throws java.rmi.RemoteException;
}
