/*
 * Declares two remote lookups keyed by a sessId, each returning its result as one String.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;

public interface ProjectService extends Remote {
    public java.lang.String getProjectList(java.lang.String sessId, java.lang.String proj) throws java.rmi.RemoteException;
    public java.lang.String getToolList(java.lang.String sessId) throws java.rmi.RemoteException;
}
