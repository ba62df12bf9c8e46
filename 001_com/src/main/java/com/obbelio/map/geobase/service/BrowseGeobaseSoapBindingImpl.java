/*
 * Server-side endpoint for the browse service. Each remote call is passed unchanged to one
 * BrowseGeobaseServant held by this instance, which does the work and raises RemoteExceptions.
 */
package com.obbelio.map.geobase.service;

public class BrowseGeobaseSoapBindingImpl implements com.obbelio.map.geobase.service.BrowseGeobase {

       BrowseGeobaseServant servant = new BrowseGeobaseServant();
	
       public com.obbelio.map.geobase.service.BrowseElement[] browse(java.lang.String in0) throws java.rmi.RemoteException {
            return servant.browse(in0);
       }

       public com.obbelio.map.geobase.service.MetadataElement[] getMetadata(java.lang.String in0) throws java.rmi.RemoteException {
            return servant.getMetadata(in0);
       }

}
