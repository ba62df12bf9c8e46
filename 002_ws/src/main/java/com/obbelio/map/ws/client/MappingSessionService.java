/*
 * Declares seven remote session calls. The two getSessionId forms return an id string, with or
 * without a sessionType, and the other five take a sessId string to release, key, refresh or test
 * a session.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;

public interface MappingSessionService extends Remote {
    public java.lang.String getSessionId() throws java.rmi.RemoteException;
    public java.lang.String getSessionId(java.lang.String sessionType) throws java.rmi.RemoteException;
    public void releaseMapSession(java.lang.String sessId) throws java.rmi.RemoteException;
    public java.lang.String createMapInstanceKey(java.lang.String sessId) throws java.rmi.RemoteException;
    public void keepMapSessionAlive(java.lang.String sessId) throws java.rmi.RemoteException;
    public boolean isMapSessionAlive(java.lang.String sessId) throws java.rmi.RemoteException;
    public boolean isMapSessionUpToDate(java.lang.String sessId) throws java.rmi.RemoteException;
}
