/*
 * Builds the pooled objects for MapInstanceKeyPool: each one is what MapStore.createMapWrapper
 * returns for a workspace key, and its string form is the map instance key used to look the
 * wrapper up again. Live objects are tracked per workspace key in keys, added in makeObject and
 * removed in destroyObject. Activation and passivation do nothing.
 */
package com.obbelio.map.pool;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

public class MapInstanceKeyPoolableObjectFactory extends BaseKeyedPoolableObjectFactory {
	private static final Log log = LogFactory.getLog(MapInstanceKeyPoolableObjectFactory.class);
	
	/**
	 * Maps a workspace key string to the objects made for it; makeObject and destroyObject change
	 * it only while holding its lock, and an entry is removed as soon as its list empties.
	 */
	private Map<String, List> keys = new Hashtable();
	
	
	public MapInstanceKeyPoolableObjectFactory() throws Exception {
	}
	
	public Object makeObject(Object key) throws Exception {
		Object obj = MapStore.createMapWrapper(key.toString(), null);
		log.info("Created MapInstanceKey " + obj + " from workspaceKey " + key);
		synchronized (keys) {
			if (keys.get(key.toString()) == null) {
				keys.put(key.toString(), new Vector());
			}
			keys.get(key.toString()).add(obj);
		}
		// Marks the new wrapper's workspace as a pooled instance, looking it up by the object's
		// string form.
		MapStore.getMapWrapper(obj.toString()).getWorkspace().setProperty(
				"wsnav pooled instance", "true");
		return obj;
	}

	public void passivateObject(Object key, Object obj) throws Exception {

	}

	public void activateObject(Object key, Object obj) throws Exception {

	}

	public void destroyObject(Object key, Object obj) throws Exception {
		log.info("Destroying MapInstanceKey " + obj + " from workspaceKey "
				+ key);
		synchronized (keys) {
			keys.get(key.toString()).remove(obj);
			// Once the last object of a workspace key is gone, its entry is removed, so getKeys
			// never lists a workspace with an empty list.
			if (keys.get(key.toString()).size() == 0) {
				keys.remove(key.toString());
			}
		}
	}

	/**
	 * An object is valid only while MapStore still holds its wrapper; any exception also counts as
	 * invalid, so the pool destroys the object.
	 */
	public boolean validateObject(Object key, Object obj) {
		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(obj.toString());
			log.info("keeping alive mapInstanceKey " + obj
					+ " from workspaceKey " + key);

			if (mapWrapper != null)
				return true;
			else {
				log.error("mapWrapper from mapstore is null, this is stranfge because the mapInstanceKey is still in the pool...");
				return false;
			}
		} catch (Exception e) {
			log.warn(e);
			return false;
		}
	}

	public Map getKeys() {
		return keys;
	}

}
