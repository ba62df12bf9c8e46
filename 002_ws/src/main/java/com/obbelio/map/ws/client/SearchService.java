/*
 * Declares the remote search operations, each able to throw RemoteException. Four searchAtPoint
 * overloads take a map name and integer x/y, with an optional SearchConfig and margin, and return
 * a SearchResult. The remaining three take a layer name, coordinate-system strings and field
 * names, and return a String.
 */
package com.obbelio.map.ws.client;

import com.obbelio.map.ws.search.client.SearchConfig;
import com.obbelio.map.ws.search.client.SearchResult;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SearchService extends Remote {

	public SearchResult searchAtPoint(String mapName, int x, int y, SearchConfig sc) throws RemoteException;

	public SearchResult searchAtPoint(String mapName, int x, int y) throws RemoteException;

	public SearchResult searchAtPoint(String mapName, int x, int y, SearchConfig sc, int margin) throws RemoteException;

	public SearchResult searchAtPoint(String mapName, int x, int y, int margin) throws RemoteException;

    /**
     * The coordinates are doubles here, unlike the map-based overloads above.
     */
    public String searchAtPoint(java.lang.String layerName, java.lang.String coordSys, java.lang.String[] fieldNames, double X, double Y, boolean includeGeometry) throws java.rmi.RemoteException;

    public String searchAtPoint(java.lang.String layerName, java.lang.String coordSys, java.lang.String[] fieldNames, double X, double Y, boolean includeGeometry, java.lang.String srsName) throws java.rmi.RemoteException;

    public String searchWithinRegion(java.lang.String layerName, double[] region, java.lang.String[] coordSys, java.lang.String[] fieldNames, boolean includeGeometry, int intersectionPolicy) throws java.rmi.RemoteException;
}
