/*
 * Declares the remote thematic-map operations, each keyed by a map name and each able to throw
 * RemoteException. The create methods take layer, field, style and legend settings and return
 * either one String or a String array. Other methods add a theme or legend to a map, or read back
 * a legend image as bytes, a color distribution and theme title information as two-dimensional
 * string arrays.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ThematicService extends Remote {
	
	/**
	 * showAllRanges is a boolean here and in createGradTheme, but an int in createRangedTheme.
	 */
	public String[] createSpecifiedRangedTheme(String mapName, String[] values, String[] columnNames, String layerName, String coordSys, double sliceValue, String sliceCoordSys, String color, String layerDescContains, boolean append,
			String themeStyle, int themeLegendType, boolean showAllRanges) throws RemoteException;


	/**
	 * The interface returns raw bytes and does not fix an image format.
	 */
	public byte[] getThematicLegendImage(String mapName, String theme) throws RemoteException;
	
	
	public String[][] getColorDistribution(String mapName, String theme) throws RemoteException;
	
	
	public void addTheme(String mapName, String theme, String layerName) throws RemoteException;
	
	
	public void addLegend(String mapName, String theme, String title, String caption) throws RemoteException;

	
	public String[][] getThemesTitleInfos(String mapName) throws RemoteException;
	
	
	/**
	 * dataFields is an untyped Object array, so its element types are not checked at compile time.
	 */
	public String createPieChart(String mapName, String layerName, Object[] dataFields, String chartTitle) throws RemoteException;
	
	
	public String[] createIndividualTheme(String mapName, String[] values, String[] labels, String layerName, String legendTitle, String themeStyle, String namesPool, String layerDescContains, boolean initVisFlag, int ratio, String columnNamesPool, boolean noSpaceBarChart) throws RemoteException;
	
	
	/**
	 * region, rangeStyleCount and legendType are plain ints; this interface gives no range for
	 * them.
	 */
	public String createRangedTheme(String mapName, String layerName, String fieldName, String labelField, int region, int rangeStyleCount, int legendType, double rangeAdjust, int showAllRanges, String legendTitle, String notAvailable, String unit, boolean reverseColors, String valueField) throws RemoteException;
	
	
	public String createGradTheme(String mapName, String layerName, String fieldName1, String fieldName2, String fieldStyle, String fieldCoordSys, String totalFormat, String layerDescContains, String themeStyle, boolean showAllRanges, int ratio, String columnNamesPool) throws RemoteException;
	
}
