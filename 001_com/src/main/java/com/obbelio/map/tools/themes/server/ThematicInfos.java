/*
 * Mutable holder for the settings of a thematic map being built or edited: map instance and layer
 * keys, field names, table, value and theme types, range and distribution choices, styling options
 * and a free-form attribute map. Commands read and write it, for example ThemeChooserCommand
 * derives the theme type from the value type. Fields hold plain values with simple getters and
 * setters; field names are kept as an ordered list whose first entry is the main field. Defaults
 * mark unset numeric choices with -1.
 */
package com.obbelio.map.tools.themes.server;

import java.util.ArrayList;
import java.util.HashMap;

public class ThematicInfos {
	private String mapInstanceKey;
	private String layerID;
	private String themeID = null;
	/**
	 * Ordered list whose first entry is treated as the main field by getFieldName().
	 */
	private ArrayList fieldNames = new ArrayList();
	private String tableName;
	private String valueType;
	/**
	 * -1 marks that no geometry type has been chosen yet.
	 */
	private int geometryType = -1;
	private String themeType;
	/**
	 * Starts as "size" and colorType as "GENERAL"; the other string settings start as null.
	 */
	private String rangesType = "size";
	private int distributionType = -1;
	private boolean editThematic = false;
	private int removeModifyID = -1;
	private String themeName;
	private String styleType = null;
	private String colorType = "GENERAL";
	private boolean noZero = false;
	/**
	 * Free-form key/value store for settings that have no dedicated field; keys follow HashMap
	 * equality.
	 */
	private HashMap map = new HashMap();
	private String remotePage=null;

	public ThematicInfos() {
	}

	public void setMapInstanceKey(String key) {
		mapInstanceKey = key;
	}//setMapInstanceKey

	public void setLayerID(String id) {
		layerID = id;
	}//setLayerID

	public void setThemeID(String id) {
		themeID = id;
	}//setThemeID

	public String getMapInstanceKey() {
		return mapInstanceKey;
	}//getMapInstanceKey

	/**
	 * Returns the first field name, or null when none has been set.
	 */
	public String getFieldName() {
		if(fieldNames.size() == 0){
		 	return null;
		}else{
			return (String) fieldNames.get(0);
		}
	}//getFieldName

	/**
	 * Returns the internal list itself, so changes made by the caller change this object.
	 */
	public ArrayList getFieldNames() {
		return fieldNames;
	}//getFieldNames

	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public String getFieldName(int index) {
		return (String) fieldNames.get(index);
	}//getFieldName
	
	/**
	 * Clears the list first, so after this call the given name is the only field.
	 */
	public void setFieldName(String name) {
		fieldNames.clear();
		fieldNames.add(name);
	}//setFieldName

	/**
	 * Appends without checking duplicates, so the same name can occur more than once.
	 */
	public void addFieldName(String name) {
		fieldNames.add(name);
	}//addFieldName
	
	public String getLayerID() {
		return layerID;
	}//getLayerID

	public String getThemeID() {
      return themeID;
   }//getThemeID

	public String getValueType() {
		return valueType;
	}//getValueType

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}//setValueType

	public int getGeometryType() {
		return geometryType;
	}//getGeometryType

	public void setGeometryType(int geometryType) {
		this.geometryType = geometryType;
	}//setGeometryType

	public String getThemeType() {
		return themeType;
	}//getThemeType

	public void setThemeType(String themeType) {
		this.themeType = themeType;
	}//setThemeType

	public String getRangesType() {
		return rangesType;
	}//getRangesType

	public void setRangesType(String rangesType) {
		this.rangesType = rangesType;
	}//setRangesType

	public String getTableName() {
		return tableName;
	}//getTableName

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}//setTableName

	public int getDistributionType() {
		return distributionType;
	}//getDistributionType

	public void setDistributionType(int distributionType) {
		this.distributionType = distributionType;
	}//setDistributionType
	
	public boolean isEditThematic() {
		return editThematic;
	}//isEditThematic

	public void setEditThematic(boolean editThematic) {
		this.editThematic = editThematic;
	}//setEditThematic

	public int getRemoveModifyID() {
		return removeModifyID;
	}//getRemoveModifyID

	public void setRemoveModifyID(int removeModifyID) {
		this.removeModifyID = removeModifyID;
	}//setRemoveModifyID

	public String getThemeName() {
		return themeName;
	}//getThemeName

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}//setThemeName

	public String getStyleType() {
		return styleType;
	}//getStyleType

	public void setStyleType(String styleType) {
		this.styleType = styleType;
	}//setStyleType

	public String getColorType() {
		return colorType;
	}//getColorType

	public void setColorType(String colorType) {
		this.colorType = colorType;
	}//setColorType


	public void setNoZero(boolean noZero) {
		this.noZero = noZero;
	}//setNoZero

	public boolean getNoZero() {
		return noZero;
	}//getNoZero
	
    public void setAttribute(Object key, Object value) {
        map.put(key,value);
    } 
    
    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getAttribute(Object key) {
		return map.get(key);
	}
	
	public String getRemotePage() {
		return remotePage;
	}//getRemotePage

	public void setRemotePage(String remotePage) {
		this.remotePage=remotePage;
	}//setRemotePage
}//ThematicInfos
