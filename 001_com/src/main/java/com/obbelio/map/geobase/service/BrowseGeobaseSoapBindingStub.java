package com.obbelio.map.geobase.service;

import com.obbelio.map.ws.client.SoapBindingStub;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the browseGeobase service: each method calls the RPC/encoded operation of the same
 * name, in the namespace of the locator's service; the elements travel as Axis beans of that
 * namespace.
 */
public class BrowseGeobaseSoapBindingStub extends SoapBindingStub implements BrowseGeobase {

    public BrowseGeobaseSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service, null, BrowseElement.class, MetadataElement.class);
    }

    public MetadataElement[] getMetadata(String in0) throws RemoteException {
        return (MetadataElement[]) invoke("getMetadata", MetadataElement[].class, in0);
    }

    public BrowseElement[] browse(String in0) throws RemoteException {
        return (BrowseElement[]) invoke("browse", BrowseElement[].class, in0);
    }
}
