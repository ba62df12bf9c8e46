/*
 * Client side of the thematic-map operations: each method sends its arguments, boxed where
 * primitive, through the base class's invoke. Methods that create a theme or chart answer a String
 * or String[], the getters answer a byte[] or String[][], and addTheme and addLegend answer
 * nothing.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's ThematicService (/services/ThematicService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class ThematicServiceSoapBindingStub extends SoapBindingStub implements ThematicService {

    /**
     * Passes no bean classes, so the base class registers no type mappings; every argument and
     * answer here is a String, a primitive or an array.
     */
    public ThematicServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    public String[] createSpecifiedRangedTheme(String mapName, String[] values, String[] columnNames,
            String layerName, String coordSys, double sliceValue, String sliceCoordSys, String color,
            String layerDescContains, boolean append, String themeStyle, int themeLegendType,
            boolean showAllRanges) throws RemoteException {
        // The thirteen arguments go out in this order, with sliceValue boxed as Double, append and
        // showAllRanges as Boolean, and themeLegendType as Integer.
        return (String[]) invoke("createSpecifiedRangedTheme", String[].class, mapName, values, columnNames,
                layerName, coordSys, sliceValue, sliceCoordSys, color, layerDescContains, append, themeStyle,
                themeLegendType, showAllRanges);
    }

    public byte[] getThematicLegendImage(String mapName, String theme) throws RemoteException {
        // When the deserialized answer is not already a byte[], invoke converts it with
        // JavaUtils.convert before this cast.
        return (byte[]) invoke("getThematicLegendImage", byte[].class, mapName, theme);
    }

    public String[][] getColorDistribution(String mapName, String theme) throws RemoteException {
        // A null answer passes through invoke unchanged and is returned as null.
        return (String[][]) invoke("getColorDistribution", String[][].class, mapName, theme);
    }

    public void addTheme(String mapName, String theme, String layerName) throws RemoteException {
        // invoke gets null as the return type, so it returns the raw answer without conversion,
        // and the answer is dropped here.
        invoke("addTheme", null, mapName, theme, layerName);
    }

    public void addLegend(String mapName, String theme, String title, String caption) throws RemoteException {
        invoke("addLegend", null, mapName, theme, title, caption);
    }

    public String[][] getThemesTitleInfos(String mapName) throws RemoteException {
        return (String[][]) invoke("getThemesTitleInfos", String[][].class, mapName);
    }

    /**
     * dataFields goes out as a single Object[] argument, the third of four, and is not spread into
     * separate arguments.
     */
    public String createPieChart(String mapName, String layerName, Object[] dataFields,
            String chartTitle) throws RemoteException {
        return (String) invoke("createPieChart", String.class, mapName, layerName, dataFields, chartTitle);
    }

    public String[] createIndividualTheme(String mapName, String[] values, String[] labels, String layerName,
            String legendTitle, String themeStyle, String namesPool, String layerDescContains,
            boolean initVisFlag, int ratio, String columnNamesPool,
            boolean noSpaceBarChart) throws RemoteException {
        return (String[]) invoke("createIndividualTheme", String[].class, mapName, values, labels, layerName,
                legendTitle, themeStyle, namesPool, layerDescContains, initVisFlag, ratio, columnNamesPool,
                noSpaceBarChart);
    }

    /**
     * showAllRanges is an int here, while createSpecifiedRangedTheme and createGradTheme send it
     * as a boolean; each goes out boxed as its own type.
     */
    public String createRangedTheme(String mapName, String layerName, String fieldName, String labelField,
            int region, int rangeStyleCount, int legendType, double rangeAdjust, int showAllRanges,
            String legendTitle, String notAvailable, String unit, boolean reverseColors,
            String valueField) throws RemoteException {
        return (String) invoke("createRangedTheme", String.class, mapName, layerName, fieldName, labelField,
                region, rangeStyleCount, legendType, rangeAdjust, showAllRanges, legendTitle, notAvailable,
                unit, reverseColors, valueField);
    }

    public String createGradTheme(String mapName, String layerName, String fieldName1, String fieldName2,
            String fieldStyle, String fieldCoordSys, String totalFormat, String layerDescContains,
            String themeStyle, boolean showAllRanges, int ratio,
            String columnNamesPool) throws RemoteException {
        return (String) invoke("createGradTheme", String.class, mapName, layerName, fieldName1, fieldName2,
                fieldStyle, fieldCoordSys, totalFormat, layerDescContains, themeStyle, showAllRanges, ratio,
                columnNamesPool);
    }
}
