/*
 * Forwards each method to the inherited invoke with the operation name, the class expected back
 * and the arguments in declared order; methods that return nothing pass null as that class.
 * Answers are cast to String, String[] or byte[]. double answers are cast to Double and unboxed,
 * so a null answer from getZoom or zoomToGeography would end in a NullPointerException. Many
 * operations are overloaded: the same name goes out with a different count or type of arguments,
 * and Java picks the overload from the static types at the call site.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's MapService (/services/MapService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class MapServiceSoapBindingStub extends SoapBindingStub implements MapService {

    /**
     * Endpoint and service go straight to the superclass; no state is kept here.
     */
    public MapServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    /**
     * getBounds takes the map alone, or the map plus a DtId as a second argument.
     */
    public String getBounds(String mapId) throws RemoteException {
        return (String) invoke("getBounds", String.class, mapId);
    }

    public String getBounds(String mapId, String DtId) throws RemoteException {
        return (String) invoke("getBounds", String.class, mapId, DtId);
    }

    /**
     * Five getImage overloads all expect a byte array back. They take the map and DtId with width
     * and height, the same plus scale, the map alone, the map with DtId, or the map with width and
     * height. The (String, String) and (String, int, int) forms differ in argument types as well
     * as count.
     */
    public byte[] getImage(String mapDtId, String DtId, int width, int height) throws RemoteException {
        return (byte[]) invoke("getImage", byte[].class, mapDtId, DtId, width, height);
    }

    public byte[] getImage(String mapDtId, String DtId, int width, int height, double scale) throws RemoteException {
        return (byte[]) invoke("getImage", byte[].class, mapDtId, DtId, width, height, scale);
    }

    public byte[] getImage(String mapId) throws RemoteException {
        return (byte[]) invoke("getImage", byte[].class, mapId);
    }

    public byte[] getImage(String mapId, String DtId) throws RemoteException {
        return (byte[]) invoke("getImage", byte[].class, mapId, DtId);
    }

    public byte[] getImage(String mapId, int width, int height) throws RemoteException {
        return (byte[]) invoke("getImage", byte[].class, mapId, width, height);
    }

    public String getMapInfo(String mapId) throws RemoteException {
        return (String) invoke("getMapInfo", String.class, mapId);
    }

    /**
     * Zoom in the given units; the next overload omits units.
     */
    public double getZoom(String mapId, String units) throws RemoteException {
        return (Double) invoke("getZoom", Double.class, mapId, units);
    }

    public double getZoom(String mapId) throws RemoteException {
        return (Double) invoke("getZoom", Double.class, mapId);
    }

    /**
     * Bounds go as minx, miny, maxx, maxy in that order; the other overload adds units at the end.
     */
    public void setBounds(String mapId, double minx, double miny, double maxx, double maxy) throws RemoteException {
        invoke("setBounds", null, mapId, minx, miny, maxx, maxy);
    }

    public void setBounds(String mapId, double minx, double miny, double maxx, double maxy,
            String units) throws RemoteException {
        invoke("setBounds", null, mapId, minx, miny, maxx, maxy, units);
    }

    /**
     * Zoom comes before the centre x and y, with units and coordSys at the end; the four-argument
     * form drops both.
     */
    public void setZoomAndCenter(String mapId, double zoom, double cx, double cy, String units,
            String coordSys) throws RemoteException {
        invoke("setZoomAndCenter", null, mapId, zoom, cx, cy, units, coordSys);
    }

    public void setZoomAndCenter(String mapDtId, double zoom, double cx, double cy) throws RemoteException {
        invoke("setZoomAndCenter", null, mapDtId, zoom, cx, cy);
    }

    public String getNumericCoordSys(String DtId) throws RemoteException {
        return (String) invoke("getNumericCoordSys", String.class, DtId);
    }

    /**
     * section is sent before properties; setWorkspaceProperties below sends properties alone with
     * the map.
     */
    public void setWorkspaceProperty(String mapId, String section, String properties) throws RemoteException {
        invoke("setWorkspaceProperty", null, mapId, section, properties);
    }

    public void setNumericCoordSys(String DtId, String coordSys) throws RemoteException {
        invoke("setNumericCoordSys", null, DtId, coordSys);
    }

    public void setWorkspaceProperties(String mapId, String properties) throws RemoteException {
        invoke("setWorkspaceProperties", null, mapId, properties);
    }

    public void setDeviceBounds(String mapId, int width, int height) throws RemoteException {
        invoke("setDeviceBounds", null, mapId, width, height);
    }

    public String getDisplayCoordSys(String mapId) throws RemoteException {
        return (String) invoke("getDisplayCoordSys", String.class, mapId);
    }

    public void setDistanceUnits(String mapId, String units) throws RemoteException {
        invoke("setDistanceUnits", null, mapId, units);
    }

    /**
     * Same name and arguments as setVisibilities in LayerServiceSoapBindingStub, but sent to this
     * stub's MapService endpoint.
     */
    public void setVisibilities(String sessId, String[] layerId, boolean[] visible,
            boolean[] selectable) throws RemoteException {
        invoke("setVisibilities", null, sessId, layerId, visible, selectable);
    }

    public void setDisplayCoordSys(String mapId, String coordSys) throws RemoteException {
        invoke("setDisplayCoordSys", null, mapId, coordSys);
    }

    public String getDeviceBounds(String mapId) throws RemoteException {
        return (String) invoke("getDeviceBounds", String.class, mapId);
    }

    public String getWorkspaceProperty(String mapId, String section) throws RemoteException {
        return (String) invoke("getWorkspaceProperty", String.class, mapId, section);
    }

    public String getNamedViews(String mapId) throws RemoteException {
        return (String) invoke("getNamedViews", String.class, mapId);
    }

    public String getCenter(String mapId, String units) throws RemoteException {
        return (String) invoke("getCenter", String.class, mapId, units);
    }

    public String getCenter(String mapId) throws RemoteException {
        return (String) invoke("getCenter", String.class, mapId);
    }

    /**
     * setCenter takes x then y, with an optional units argument last.
     */
    public void setCenter(String mapId, double cx, double cy) throws RemoteException {
        invoke("setCenter", null, mapId, cx, cy);
    }

    public void setCenter(String mapId, double cx, double cy, String units) throws RemoteException {
        invoke("setCenter", null, mapId, cx, cy, units);
    }

    /**
     * Two setZoom forms: a zoom with units, or a single double called scale.
     */
    public void setZoom(String mapId, double zoom, String units) throws RemoteException {
        invoke("setZoom", null, mapId, zoom, units);
    }

    public void setZoom(String mapId, double scale) throws RemoteException {
        invoke("setZoom", null, mapId, scale);
    }

    /**
     * All four arguments are Strings, passed in declared order.
     */
    public void showCenter(String mapId, String searchParam, String coordSys,
            String locationName) throws RemoteException {
        invoke("showCenter", null, mapId, searchParam, coordSys, locationName);
    }

    public String getMapDesc(String mapId) throws RemoteException {
        return (String) invoke("getMapDesc", String.class, mapId);
    }

    public String removeLayer(String mapId, String layerId) throws RemoteException {
        return (String) invoke("removeLayer", String.class, mapId, layerId);
    }

    /**
     * The addDynamicLayer overloads differ by the type of the third argument. A String srs returns
     * nothing; a String array of layer ids returns a String array.
     */
    public void addDynamicLayer(String mapId, String datasetId, String srs) throws RemoteException {
        invoke("addDynamicLayer", null, mapId, datasetId, srs);
    }

    public String[] addDynamicLayer(String mapId, String datasetId, String[] dwfLayerId) throws RemoteException {
        return (String[]) invoke("addDynamicLayer", String[].class, mapId, datasetId, dwfLayerId);
    }

    /**
     * coordinates goes as one String followed by coordsSrs, then bufferedShape and the buffer
     * value; the double answer is unboxed from Double.
     */
    public double zoomToGeography(String mapId, String coordinates, String coordsSrs, String bufferedShape,
            double buffer) throws RemoteException {
        return (Double) invoke("zoomToGeography", Double.class, mapId, coordinates, coordsSrs, bufferedShape, buffer);
    }

    /**
     * Nothing is returned; five String arguments are sent in declared order.
     */
    public void addAnnotationLayer(String sessId, String shapefileName, String geometryColumnId,
            String shapeWKT, String layerId) throws RemoteException {
        invoke("addAnnotationLayer", null, sessId, shapefileName, geometryColumnId, shapeWKT, layerId);
    }

    /**
     * The connectors array appears only in this overload, between values and position; the other
     * overload ends values with position directly.
     */
    public void addFilteredLayer(String mapId, String linkName, String workspaceLayerId, String[] columns,
            String[] operators, String[] values, String[] connectors, int position) throws RemoteException {
        invoke("addFilteredLayer", null, mapId, linkName, workspaceLayerId, columns, operators, values,
                connectors, position);
    }

    public void addFilteredLayer(String sessId, String linkName, String workspaceLayerId, String[] columns,
            String[] operators, String[] values, int position) throws RemoteException {
        invoke("addFilteredLayer", null, sessId, linkName, workspaceLayerId, columns, operators, values, position);
    }

    /**
     * viewEntireSelection takes the map alone, or the map with two box sizes.
     */
    public void viewEntireSelection(String mapId) throws RemoteException {
        invoke("viewEntireSelection", null, mapId);
    }

    public void viewEntireSelection(String mapId, double xSizeBox, double ySizeBox) throws RemoteException {
        invoke("viewEntireSelection", null, mapId, xSizeBox, ySizeBox);
    }

    public String[] getLayersIdByName(String sessId, String mapName) throws RemoteException {
        return (String[]) invoke("getLayersIdByName", String[].class, sessId, mapName);
    }

    public String getWorkspaceProperties(String sessId) throws RemoteException {
        return (String) invoke("getWorkspaceProperties", String.class, sessId);
    }

    /**
     * screenX and screenY are sent as ints after the map identifier.
     */
    public String searchFeatureHotlink(String mapId, int screenX, int screenY) throws RemoteException {
        return (String) invoke("searchFeatureHotlink", String.class, mapId, screenX, screenY);
    }

    /**
     * The addLayer overloads take either four arguments with a group and layer name or seven with
     * link details; position is last in both.
     */
    public void addLayer(String sessId, String groupName, String layerName, int position) throws RemoteException {
        invoke("addLayer", null, sessId, groupName, layerName, position);
    }

    public void addLayer(String mapId, String linkName, String workspaceLayerId, String linkDSN,
            String linkSchemaOwner, String linkTableName, int position) throws RemoteException {
        invoke("addLayer", null, mapId, linkName, workspaceLayerId, linkDSN, linkSchemaOwner, linkTableName, position);
    }
}
