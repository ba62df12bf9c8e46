/*
 * Forwards each method to the inherited invoke. It passes the operation name, the result class
 * expected (null where the method returns nothing) and the arguments in declared order, and casts
 * query answers to String. Several operations have overloads that send the same name with a
 * different count or type of arguments. The first argument is sessId, mapId or DtId, as each
 * signature lists it.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's LayerService (/services/LayerService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class LayerServiceSoapBindingStub extends SoapBindingStub implements LayerService {

    /**
     * Endpoint and service go straight to the superclass.
     */
    public LayerServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    /**
     * includeGeomInfo is sent as a boolean after the two identifiers.
     */
    public String getData(String sessId, String layerId, boolean includeGeomInfo) throws RemoteException {
        return (String) invoke("getData", String.class, sessId, layerId, includeGeomInfo);
    }

    public void bind(String sessId, String layerId, String dataSourceId, String tableId,
            String locationColumnId, String geographyColumnId) throws RemoteException {
        invoke("bind", null, sessId, layerId, dataSourceId, tableId, locationColumnId, geographyColumnId);
    }

    /**
     * Long form of bind: the six arguments of the short form, then filterStatement, datasetName
     * and baseDatasetName.
     */
    public void bind(String sessId, String layerId, String dataSourceId, String tableId,
            String locationColumnId, String geographyColumnId, String filterStatement, String datasetName,
            String baseDatasetName) throws RemoteException {
        invoke("bind", null, sessId, layerId, dataSourceId, tableId, locationColumnId, geographyColumnId,
                filterStatement, datasetName, baseDatasetName);
    }

    /**
     * position is sent as an int after the map and layer identifiers.
     */
    public void move(String mapId, String layerId, int position) throws RemoteException {
        invoke("move", null, mapId, layerId, position);
    }

    public void setAlias(String mapId, String layerId, String alias) throws RemoteException {
        invoke("setAlias", null, mapId, layerId, alias);
    }

    public void setSelectable(String mapId, String layerId, boolean selectable) throws RemoteException {
        invoke("setSelectable", null, mapId, layerId, selectable);
    }

    public void setVisible(String mapId, String layerId, boolean visible) throws RemoteException {
        invoke("setVisible", null, mapId, layerId, visible);
    }

    /**
     * This form adds units after buffer; the next overload omits it.
     */
    public String searchAtPoint(String DtId, String givenLayerId, String[] reqColumns, double x, double y,
            boolean buffer, String units) throws RemoteException {
        return (String) invoke("searchAtPoint", String.class, DtId, givenLayerId, reqColumns, x, y, buffer, units);
    }

    public String searchAtPoint(String DtId, String givenLayerId, String[] reqColumns, double x, double y,
            boolean buffer) throws RemoteException {
        return (String) invoke("searchAtPoint", String.class, DtId, givenLayerId, reqColumns, x, y, buffer);
    }

    public void setLabelVisibility(String mapId, String layerId, boolean labelVisible) throws RemoteException {
        invoke("setLabelVisibility", null, mapId, layerId, labelVisible);
    }

    /**
     * layerId, visible and selectable go as three separate arrays in that order.
     */
    public void setVisibilities(String sessId, String[] layerId, boolean[] visible,
            boolean[] selectable) throws RemoteException {
        invoke("setVisibilities", null, sessId, layerId, visible, selectable);
    }

    public void setOverrideTheme(String sessId, String targetLayerid, String themeLayerid) throws RemoteException {
        invoke("setOverrideTheme", null, sessId, targetLayerid, themeLayerid);
    }

    /**
     * Zoom range without units; the next overload adds minUnits after maxZoom.
     */
    public void setDisplayZoomRange(String sessId, String layerId, double minZoom,
            double maxZoom) throws RemoteException {
        invoke("setDisplayZoomRange", null, sessId, layerId, minZoom, maxZoom);
    }

    public void setDisplayZoomRange(String sessId, String layerId, double minZoom, double maxZoom,
            String minUnits) throws RemoteException {
        invoke("setDisplayZoomRange", null, sessId, layerId, minZoom, maxZoom, minUnits);
    }

    public String getCentroid(String mapId, String layerId, String locationColumnId,
            String imageType) throws RemoteException {
        return (String) invoke("getCentroid", String.class, mapId, layerId, locationColumnId, imageType);
    }

    public void setZoomLayer(String sessId, String layerId, boolean zoomLayer) throws RemoteException {
        invoke("setZoomLayer", null, sessId, layerId, zoomLayer);
    }

    /**
     * coordinates and coordsSrs come before reqColumns, and two booleans end the call.
     */
    public String searchWithinRegion(String DtId, double[] coordinates, String coordsSrs, String[] reqColumns,
            boolean buffer, boolean inclAllFeatures) throws RemoteException {
        return (String) invoke("searchWithinRegion", String.class, DtId, coordinates, coordsSrs, reqColumns,
                buffer, inclAllFeatures);
    }

    /**
     * viewEntireLayer has three overloads: by position with box sizes, by position alone, or by
     * layer id. Java tells the last two apart by int versus String.
     */
    public void viewEntireLayer(String mapId, int layerPos, double xSizeBox, double ySizeBox) throws RemoteException {
        invoke("viewEntireLayer", null, mapId, layerPos, xSizeBox, ySizeBox);
    }

    public void viewEntireLayer(String mapId, int layerPos) throws RemoteException {
        invoke("viewEntireLayer", null, mapId, layerPos);
    }

    public void viewEntireLayer(String mapId, String layerId) throws RemoteException {
        invoke("viewEntireLayer", null, mapId, layerId);
    }

    public void setOverrideLabelTheme(String sessId, String layerId, String keyword) throws RemoteException {
        invoke("setOverrideLabelTheme", null, sessId, layerId, keyword);
    }

    /**
     * radiusUnits comes right after radius, before the column list and the two booleans.
     */
    public String searchByRadius(String DtId, double x, double y, double radius, String radiusUnits,
            String[] reqColumns, boolean buffer, boolean includeAllFeatures) throws RemoteException {
        return (String) invoke("searchByRadius", String.class, DtId, x, y, radius, radiusUnits, reqColumns,
                buffer, includeAllFeatures);
    }

    public String getColumnDefinition(String dataSourceId, String tableName) throws RemoteException {
        return (String) invoke("getColumnDefinition", String.class, dataSourceId, tableName);
    }

    /**
     * column is typed Object[], so the caller may put values of any type in it.
     */
    public String createPieChart(String sessId, String layerId, Object[] column, String table) throws RemoteException {
        return (String) invoke("createPieChart", String.class, sessId, layerId, column, table);
    }

    public void addTheme(String sessId, String newLayerId, String baseLayerId) throws RemoteException {
        invoke("addTheme", null, sessId, newLayerId, baseLayerId);
    }

    public String getLayerDesc(String DtId, String layerId) throws RemoteException {
        return (String) invoke("getLayerDesc", String.class, DtId, layerId);
    }
}
