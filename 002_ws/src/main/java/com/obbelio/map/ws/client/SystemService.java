/*
 * Declares two remote string operations, a coordinate-system lookup and a string encoding, each
 * able to throw RemoteException.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SystemService extends Remote {
	
	public String getCoordSysSRSName(String coordSys) throws RemoteException;
    public String stringEncode(String value) throws java.rmi.RemoteException;
}
