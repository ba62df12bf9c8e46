/*
 * Declares remote operations on a per-session selection of features: setting it from a region id,
 * coordinate arrays, feature ids or lines, reading it back, counting it, clearing it and adding it
 * as a layer, each throwing RemoteException on failure.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FeatureSetService extends Remote {
    public void setSelection(String sessionId, String layerId, String regionId, boolean hide) throws RemoteException;
    public void removeSelection(String sessionId) throws RemoteException;
    public String getSelection(String sessionId, boolean dataTableFormat) throws RemoteException;
    /**
     * The int[] overloads optionally add a selectionType, while the double[] form pairs its values
     * with a coordSys string.
     */
    public int setSelectionWithRegion(String sessionId, String layerId, int[] region, boolean hide, int selectionType) throws RemoteException;
    public int setSelectionWithRegion(String sessionId, String layerId, int[] region, boolean hide) throws RemoteException;
    public int setSelectionWithRegion(String sessionId, String layerId, double[] region, String coordSys, boolean hide) throws RemoteException;
    public int getSelectionSize(String sessionId) throws RemoteException;
    public void addSelectionAsLayer(String sessionId, String layerId) throws RemoteException;
    public String setSelections(String sessionId, String layerId, String[] featureIds, String[] lines, boolean hide) throws RemoteException;
}
