/*
 * Declares the layer operations a client calls through a generated SOAP stub, addressed by string
 * ids such as a session, map or layer id. Every method may throw RemoteException because the
 * interface extends java.rmi.Remote. LayerServiceServiceLocator builds a
 * LayerServiceSoapBindingStub and returns it as this type, so callers code against these
 * signatures and the stub carries each call to the configured endpoint. Query-style methods return
 * their result as a single String, and the setters return nothing.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;

public interface LayerService extends Remote {
    public java.lang.String getData(java.lang.String sessId, java.lang.String layerId, boolean includeGeomInfo) throws java.rmi.RemoteException;
    /**
     * The shorter bind overload takes six strings. The longer one on the next line adds
     * filterStatement, datasetName and baseDatasetName, and nothing here shows what the shorter
     * form sends for them.
     */
    public void bind(java.lang.String sessId, java.lang.String layerId, java.lang.String dataSourceId, java.lang.String tableId, java.lang.String locationColumnId, java.lang.String geographyColumnId) throws java.rmi.RemoteException;
    public void bind(java.lang.String sessId, java.lang.String layerId, java.lang.String dataSourceId, java.lang.String tableId, java.lang.String locationColumnId, java.lang.String geographyColumnId, java.lang.String filterStatement, java.lang.String datasetName, java.lang.String baseDatasetName) throws java.rmi.RemoteException;
    public void move(java.lang.String mapId, java.lang.String layerId, int position) throws java.rmi.RemoteException;
    public void setAlias(java.lang.String mapId, java.lang.String layerId, java.lang.String alias) throws java.rmi.RemoteException;
    public void setSelectable(java.lang.String mapId, java.lang.String layerId, boolean selectable) throws java.rmi.RemoteException;
    public void setVisible(java.lang.String mapId, java.lang.String layerId, boolean visible) throws java.rmi.RemoteException;
    /**
     * The two searchAtPoint overloads differ only by the trailing units string. Here x and y are
     * bare doubles with no coordinate system argument beside them.
     */
    public java.lang.String searchAtPoint(java.lang.String DtId, java.lang.String givenLayerId, java.lang.String[] reqColumns, double x, double y, boolean buffer, java.lang.String units) throws java.rmi.RemoteException;
    public java.lang.String searchAtPoint(java.lang.String DtId, java.lang.String givenLayerId, java.lang.String[] reqColumns, double x, double y, boolean buffer) throws java.rmi.RemoteException;
    public void setLabelVisibility(java.lang.String mapId, java.lang.String layerId, boolean labelVisible) throws java.rmi.RemoteException;
    /**
     * layerId, visible and selectable are separate arrays, so the signature does not force their
     * lengths to match.
     */
    public void setVisibilities(java.lang.String sessId, java.lang.String[] layerId, boolean[] visible, boolean[] selectable) throws java.rmi.RemoteException;
    public void setOverrideTheme(java.lang.String sessId, java.lang.String targetLayerid, java.lang.String themeLayerid) throws java.rmi.RemoteException;
    public void setDisplayZoomRange(java.lang.String sessId, java.lang.String layerId, double minZoom, double maxZoom) throws java.rmi.RemoteException;
    public void setDisplayZoomRange(java.lang.String sessId, java.lang.String layerId, double minZoom, double maxZoom, java.lang.String minUnits) throws java.rmi.RemoteException;
    public java.lang.String getCentroid(java.lang.String mapId, java.lang.String layerId, java.lang.String locationColumnId, java.lang.String imageType) throws java.rmi.RemoteException;
    public void setZoomLayer(java.lang.String sessId, java.lang.String layerId, boolean zoomLayer) throws java.rmi.RemoteException;
    /**
     * Unlike searchAtPoint, the region comes as one flat double array, together with a separate
     * coordsSrs string.
     */
    public java.lang.String searchWithinRegion(java.lang.String DtId, double[] coordinates, java.lang.String coordsSrs, java.lang.String[] reqColumns, boolean buffer, boolean inclAllFeatures) throws java.rmi.RemoteException;
    /**
     * viewEntireLayer has three forms: by integer layer position with box sizes, by position
     * alone, or by a layerId string.
     */
    public void viewEntireLayer(java.lang.String mapId, int layerPos, double xSizeBox, double ySizeBox) throws java.rmi.RemoteException;
    public void viewEntireLayer(java.lang.String mapId, int layerPos) throws java.rmi.RemoteException;
    public void viewEntireLayer(java.lang.String mapId, java.lang.String layerId) throws java.rmi.RemoteException;
    public void setOverrideLabelTheme(java.lang.String sessId, java.lang.String layerId, java.lang.String keyword) throws java.rmi.RemoteException;
    public java.lang.String searchByRadius(java.lang.String DtId, double x, double y, double radius, java.lang.String radiusUnits, java.lang.String[] reqColumns, boolean buffer, boolean includeAllFeatures) throws java.rmi.RemoteException;
    public java.lang.String getColumnDefinition(java.lang.String dataSourceId, java.lang.String tableName) throws java.rmi.RemoteException;
    /**
     * column is typed only as Object[], so the compiler checks nothing about what its elements
     * are.
     */
    public java.lang.String createPieChart(java.lang.String sessId, java.lang.String layerId, java.lang.Object[] column, java.lang.String table) throws java.rmi.RemoteException;
    public void addTheme(java.lang.String sessId, java.lang.String newLayerId, java.lang.String baseLayerId) throws java.rmi.RemoteException;
    public java.lang.String getLayerDesc(java.lang.String DtId, java.lang.String layerId) throws java.rmi.RemoteException;
}
