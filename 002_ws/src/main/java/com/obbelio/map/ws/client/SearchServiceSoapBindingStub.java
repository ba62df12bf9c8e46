/*
 * Client side of the search operations. Four searchAtPoint overloads take a map name and a pixel
 * position and answer a SearchResult bean. Two more take a layer, a coordinate system and field
 * names and answer a String, and searchWithinRegion also answers a String. All of them go through
 * the base class's invoke, which sends the method's name as the operation and converts the answer
 * to the given class.
 */
package com.obbelio.map.ws.client;

import com.obbelio.map.ws.search.client.ColumnInfo;
import com.obbelio.map.ws.search.client.FeatureGeometryInfo;
import com.obbelio.map.ws.search.client.FeatureInfoResult;
import com.obbelio.map.ws.search.client.FeatureResult;
import com.obbelio.map.ws.search.client.FeatureValueResult;
import com.obbelio.map.ws.search.client.LayerResult;
import com.obbelio.map.ws.search.client.SearchConfig;
import com.obbelio.map.ws.search.client.SearchResult;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's SearchService (/services/SearchService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class SearchServiceSoapBindingStub extends SoapBindingStub implements SearchService {

    /**
     * Hands the eight bean classes to the base class, which registers each one on every Call under
     * its simple name in the search beans' namespace. The nested types of a SearchResult are
     * listed too, so each level of the answer has its own mapping.
     */
    public SearchServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service, SearchConfig.class, SearchResult.class, LayerResult.class, FeatureInfoResult.class,
                ColumnInfo.class, FeatureResult.class, FeatureValueResult.class, FeatureGeometryInfo.class);
    }

    /**
     * The int and SearchConfig arguments go out in the given order, with the ints boxed as
     * Integer. The four overloads share one operation name and differ only in the number and types
     * of their arguments.
     */
    public SearchResult searchAtPoint(String mapName, int x, int y, SearchConfig sc) throws RemoteException {
        return (SearchResult) invoke("searchAtPoint", SearchResult.class, mapName, x, y, sc);
    }

    public SearchResult searchAtPoint(String mapName, int x, int y) throws RemoteException {
        return (SearchResult) invoke("searchAtPoint", SearchResult.class, mapName, x, y);
    }

    public SearchResult searchAtPoint(String mapName, int x, int y, SearchConfig sc,
            int margin) throws RemoteException {
        return (SearchResult) invoke("searchAtPoint", SearchResult.class, mapName, x, y, sc, margin);
    }

    public SearchResult searchAtPoint(String mapName, int x, int y, int margin) throws RemoteException {
        return (SearchResult) invoke("searchAtPoint", SearchResult.class, mapName, x, y, margin);
    }

    public String searchAtPoint(String layerName, String coordSys, String[] fieldNames, double X, double Y,
            boolean includeGeometry) throws RemoteException {
        return (String) invoke("searchAtPoint", String.class, layerName, coordSys, fieldNames, X, Y, includeGeometry);
    }

    public String searchAtPoint(String layerName, String coordSys, String[] fieldNames, double X, double Y,
            boolean includeGeometry, String srsName) throws RemoteException {
        return (String) invoke("searchAtPoint", String.class, layerName, coordSys, fieldNames, X, Y,
                includeGeometry, srsName);
    }

    public String searchWithinRegion(String layerName, double[] region, String[] coordSys,
            String[] fieldNames, boolean includeGeometry, int intersectionPolicy) throws RemoteException {
        return (String) invoke("searchWithinRegion", String.class, layerName, region, coordSys, fieldNames,
                includeGeometry, intersectionPolicy);
    }
}
