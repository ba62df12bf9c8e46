package com.obbelio.map.ws.entity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for entities that keep their data in a raw key/value map; the typed getters only cast
 * whatever value is stored under the key.
 */
public abstract class AbstractEntity {
	private static final Log log = LogFactory.getLog(AbstractEntity.class);

	private Map<Object,Object> map = null;

	/**
	 * Uses a HashMap by default
	 */
	public AbstractEntity() {
		map = new HashMap<Object,Object>();
	}
	/**
	 * set map which contains data.
	 * @param map
	 */
	public AbstractEntity(Map<Object,Object> map) {
		this.map = map;
	}

	/**
	 * set map which contains data. It will be overwritten by any data put before invoking this method. 
	 * @param map
	 */
	public void setAttributes(Map<Object,Object> map) {
		// The given map is kept by reference, not copied, so later setAttribute calls write into
		// it; a null map makes every accessor throw NullPointerException.
		this.map = map;
	}
	/**
	 * get the map which contains data
	 * @return the map which contains data
	 */
	public Map<Object,Object> getAttributes() {
		return map;
	}
	/**
	 * returns object for a given key
	 * @param key the key
	 * @return the value for the key
	 */
	public Object getAttribute(Object key) {
		if (!map.containsKey(key))
			return null;
		return map.get(key);
	}
	/**
	 * returns int value  for a given key
	 * @param key the key
	 * @return the value for the key
	 */
	public int getInt(Object key) {
		// A missing key unboxes null and throws NullPointerException; a value of another type
		// throws ClassCastException.
		return (Integer)map.get(key);
	}
	/**
	 * returns double value  for a given key
	 * @param key the key
	 * @return the value for the key
	 */
	public double getDouble(Object key) {
		return (Double)map.get(key);
	}
	/**
	 * returns string value  for a given key
	 * @param key the key
	 * @return the value for the key
	 */
	public String getString(Object key) {
		return (String)map.get(key);
	}
	/**
	 * set attribute
	 * @param key the key
	 * @param value the value
	 */
	public void setAttribute(Object key, Object value) {
		log.debug("setAttribute() " + key + " | " + value);
		map.put(key, value);
	}	
}
