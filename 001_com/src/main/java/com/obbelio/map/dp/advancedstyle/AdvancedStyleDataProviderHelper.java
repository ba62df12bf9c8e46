package com.obbelio.map.dp.advancedstyle;

import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.DataProviderHelper;

/**
 * Data provider helper for a layer using an AdvancedStyleDataProvider.
 * Holds the layer name and the map instance key of the map wrapper.
 *
 */
public class AdvancedStyleDataProviderHelper implements DataProviderHelper {

	private String layerName;
	
	private String mapInstanceKey;
	
	/**
	 * getMapInstanceKey reads the key from this wrapper whenever no key is set yet.
	 */
	MapWrapper mapWrapper;
	
	/**
	 * Create and initialize the object.
	 * @param mapWrapper The map wrapper the layer belongs to.
	 * @param name   The name of the layer where the associated 
	 *               class is used (an AdvancedStyleDataProvider).
	 */
	public AdvancedStyleDataProviderHelper(MapWrapper mapWrapper, String name) {
		super();
		this.mapWrapper = mapWrapper;
		this.layerName = name;
	}
	

	/**
	 * Return the layerName.
	 * @return String
	 */
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Set the layerName.
	 * @param layerName The layerName to set
	 */
	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	/**
	 * Return the mapInstanceKey.
	 * @return String
	 */
	public String getMapInstanceKey() {		
		// The key is read lazily from the map wrapper on the first call, and a value given to
		// setMapInstanceKey takes precedence. While the attribute is absent, it is looked up again
		// on every call.
		if (mapInstanceKey == null) { 
			mapInstanceKey = (String) mapWrapper.getAttribute("mapInstanceKey");
		}             
		
		return this.mapInstanceKey;
	}

	/**
	 * Set the mapInstanceKey.
	 * @param mapInstanceKey The mapInstanceKey to set
	 */
	public void setMapInstanceKey(String mapInstanceKey) {		
		// Setting null makes the next getMapInstanceKey call read the wrapper attribute again.
		this.mapInstanceKey = mapInstanceKey;
	}

}
