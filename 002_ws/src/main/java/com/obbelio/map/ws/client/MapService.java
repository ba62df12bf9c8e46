/*
 * Declares the map-level operations a client calls through the generated SOAP stub. Most are keyed
 * by a mapId, mapDtId, DtId or sessId string, and every method may throw RemoteException because
 * the interface extends java.rmi.Remote. Many operations come in overloads that add a units,
 * coordinate-system or size argument to a shorter form. Results come back as Strings, doubles or
 * string arrays, and as byte arrays for getImage. MapServiceServiceLocator returns a
 * MapServiceSoapBindingStub as this type.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;

public interface MapService extends Remote {
    /**
     * getBounds has two forms: by mapId alone, or with an added DtId.
     */
    public java.lang.String getBounds(java.lang.String mapId) throws java.rmi.RemoteException;
    public java.lang.String getBounds(java.lang.String mapId, java.lang.String DtId) throws java.rmi.RemoteException;
    /**
     * The five getImage overloads all return raw bytes. They take one or two ids, optionally with
     * integer width and height, and one two-id sized form also takes a double scale.
     */
    public byte[] getImage(java.lang.String mapDtId, java.lang.String DtId, int width, int height) throws java.rmi.RemoteException;
    public byte[] getImage(java.lang.String mapDtId, java.lang.String DtId, int width, int height, double scale) throws java.rmi.RemoteException;
    public byte[] getImage(java.lang.String mapId) throws java.rmi.RemoteException;
    public byte[] getImage(java.lang.String mapId, java.lang.String DtId) throws java.rmi.RemoteException;
    public byte[] getImage(java.lang.String mapId, int width, int height) throws java.rmi.RemoteException;
    public java.lang.String getMapInfo(java.lang.String mapId) throws java.rmi.RemoteException;
    public double getZoom(java.lang.String mapId, java.lang.String units) throws java.rmi.RemoteException;
    public double getZoom(java.lang.String mapId) throws java.rmi.RemoteException;
    /**
     * setBounds takes the min and max corners as four doubles. The overload after it adds a units
     * string.
     */
    public void setBounds(java.lang.String mapId, double minx, double miny, double maxx, double maxy) throws java.rmi.RemoteException;
    public void setBounds(java.lang.String mapId, double minx, double miny, double maxx, double maxy, java.lang.String units) throws java.rmi.RemoteException;
    /**
     * The long setZoomAndCenter form adds units and coordSys strings to the zoom and centre
     * doubles of the short form.
     */
    public void setZoomAndCenter(java.lang.String mapId, double zoom, double cx, double cy, java.lang.String units, java.lang.String coordSys) throws java.rmi.RemoteException;
    public void setZoomAndCenter(java.lang.String mapDtId, double zoom, double cx, double cy) throws java.rmi.RemoteException;
    public java.lang.String getNumericCoordSys(java.lang.String DtId) throws java.rmi.RemoteException;
    public void setWorkspaceProperty(java.lang.String mapId, java.lang.String section, java.lang.String properties) throws java.rmi.RemoteException;
    public void setNumericCoordSys(java.lang.String DtId, java.lang.String coordSys) throws java.rmi.RemoteException;
    public void setWorkspaceProperties(java.lang.String mapId, java.lang.String properties) throws java.rmi.RemoteException;
    public void setDeviceBounds(java.lang.String mapId, int width, int height) throws java.rmi.RemoteException;
    public java.lang.String getDisplayCoordSys(java.lang.String mapId) throws java.rmi.RemoteException;
    public void setDistanceUnits(java.lang.String mapId, java.lang.String units) throws java.rmi.RemoteException;
    /**
     * These are the same three separate arrays as in LayerService.setVisibilities, and the
     * signature does not force their lengths to match.
     */
    public void setVisibilities(java.lang.String sessId, java.lang.String[] layerId, boolean[] visible, boolean[] selectable) throws java.rmi.RemoteException;
    public void setDisplayCoordSys(java.lang.String mapId, java.lang.String coordSys) throws java.rmi.RemoteException;
    public java.lang.String getDeviceBounds(java.lang.String mapId) throws java.rmi.RemoteException;
    public java.lang.String getWorkspaceProperty(java.lang.String mapId, java.lang.String section) throws java.rmi.RemoteException;
    public java.lang.String getNamedViews(java.lang.String mapId) throws java.rmi.RemoteException;
    public java.lang.String getCenter(java.lang.String mapId, java.lang.String units) throws java.rmi.RemoteException;
    public java.lang.String getCenter(java.lang.String mapId) throws java.rmi.RemoteException;
    public void setCenter(java.lang.String mapId, double cx, double cy) throws java.rmi.RemoteException;
    public void setCenter(java.lang.String mapId, double cx, double cy, java.lang.String units) throws java.rmi.RemoteException;
    /**
     * The two setZoom overloads are not parallel. This one takes a zoom plus units, while the next
     * takes a lone double named scale.
     */
    public void setZoom(java.lang.String mapId, double zoom, java.lang.String units) throws java.rmi.RemoteException;
    public void setZoom(java.lang.String mapId, double scale) throws java.rmi.RemoteException;
    public void showCenter(java.lang.String mapId, java.lang.String searchParam, java.lang.String coordSys, java.lang.String locationName) throws java.rmi.RemoteException;
    public java.lang.String getMapDesc(java.lang.String mapId) throws java.rmi.RemoteException;
    public java.lang.String removeLayer(java.lang.String mapId, java.lang.String layerId) throws java.rmi.RemoteException;
    /**
     * The two addDynamicLayer overloads differ only in the type of the third argument, String
     * versus String[]. A call that passes a literal null there is ambiguous and does not compile,
     * so the null must be cast to choose one. Only the array form returns a result.
     */
    public void addDynamicLayer(java.lang.String mapId, java.lang.String datasetId, java.lang.String srs) throws java.rmi.RemoteException;
    public java.lang.String[] addDynamicLayer(java.lang.String mapId, java.lang.String datasetId, java.lang.String[] dwfLayerId) throws java.rmi.RemoteException;
    /**
     * zoomToGeography takes its coordinates as a String rather than as a double array, unlike
     * LayerService.searchWithinRegion, and it returns a double.
     */
    public double zoomToGeography(java.lang.String mapId, java.lang.String coordinates, java.lang.String coordsSrs, java.lang.String bufferedShape, double buffer) throws java.rmi.RemoteException;
    public void addAnnotationLayer(java.lang.String sessId, java.lang.String shapefileName, java.lang.String geometryColumnId, java.lang.String shapeWKT, java.lang.String layerId) throws java.rmi.RemoteException;
    /**
     * columns, operators, values and connectors are separate arrays whose lengths the signature
     * leaves unchecked. The overload after this one drops connectors and names its first argument
     * sessId instead of mapId.
     */
    public void addFilteredLayer(java.lang.String mapId, java.lang.String linkName, java.lang.String workspaceLayerId, java.lang.String[] columns, java.lang.String[] operators, java.lang.String[] values, java.lang.String[] connectors, int position) throws java.rmi.RemoteException;
    public void addFilteredLayer(java.lang.String sessId, java.lang.String linkName, java.lang.String workspaceLayerId, java.lang.String[] columns, java.lang.String[] operators, java.lang.String[] values, int position) throws java.rmi.RemoteException;
    public void viewEntireSelection(java.lang.String mapId) throws java.rmi.RemoteException;
    public void viewEntireSelection(java.lang.String mapId, double xSizeBox, double ySizeBox) throws java.rmi.RemoteException;
    public java.lang.String[] getLayersIdByName(java.lang.String sessId, java.lang.String mapName) throws java.rmi.RemoteException;
    public java.lang.String getWorkspaceProperties(java.lang.String sessId) throws java.rmi.RemoteException;
    /**
     * Takes integer screenX and screenY, where the LayerService search methods take double x and
     * y.
     */
    public java.lang.String searchFeatureHotlink(java.lang.String mapId, int screenX, int screenY) throws java.rmi.RemoteException;
    /**
     * addLayer has a four-argument form with group and layer names and a seven-argument form with
     * link details. Both forms end with an int position.
     */
    public void addLayer(java.lang.String sessId, java.lang.String groupName, java.lang.String layerName, int position) throws java.rmi.RemoteException;
    public void addLayer(java.lang.String mapId, java.lang.String linkName, java.lang.String workspaceLayerId, java.lang.String linkDSN, java.lang.String linkSchemaOwner, java.lang.String linkTableName, int position) throws java.rmi.RemoteException;
}
