/*
 * Keeps one main pool and one preload pool per configured name, read from a properties file named
 * in JNDI under java:comp/env/propertiesFile or else found under filesHome. A file-change
 * reloading strategy makes reads check the file, and a detected reload calls reloadServers(true).
 * Each name is declared by a "<name>.version" key; its main pool is rebuilt only when that version
 * grows, while its preload pool is also rebuilt on every flush and is filled by borrowing and
 * returning one key for each listed workspace key.
 */
package com.obbelio.map.pool;

import com.obbelio.util.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapInstanceKeysPoolsRegistry implements ConfigurationListener {

	private static final Log log = LogFactory.getLog(MapInstanceKeysPoolsRegistry.class);

	private PropertiesConfiguration config;

	private Map<String, MapInstanceKeyPool> mapInstanceKeyPools = null;

	private Map<String, MapInstanceKeyPool> mapInstanceKeyPreloads = null;

	/**
	 * Built eagerly at class load; if the constructor throws, class initialization of the registry
	 * fails.
	 */
	public static MapInstanceKeysPoolsRegistry mapInstanceKeysPoolsRegistry = new MapInstanceKeysPoolsRegistry();

	public static MapInstanceKeysPoolsRegistry get() {
		return mapInstanceKeysPoolsRegistry;
	}

	private MapInstanceKeysPoolsRegistry() {
		
		mapInstanceKeyPools = new HashMap<String, MapInstanceKeyPool>();
		mapInstanceKeyPreloads = new HashMap<String, MapInstanceKeyPool>();

		String propertiesFile = null;

		try {

			try {
				Context initCtx = new InitialContext();
				Context envCtx = (Context) initCtx.lookup("java:comp/env");
				propertiesFile = (String) envCtx.lookup("propertiesFile");
			} catch (NamingException ex) {
				log.debug("propertieFile not defined under context");
			}

			if (propertiesFile != null) {
				setConfig(new PropertiesConfiguration(new File(propertiesFile)));
			} else {
				setConfig(new PropertiesConfiguration(
						new File(
								Tools.getString("filesHome")
										+ "/WEB-INF/classes",
								"mapInstanceKeyPools.properties")));
			}

			FileChangedReloadingStrategy reloadingStrategy = new FileChangedReloadingStrategy();
			// The file is checked for changes at most once every 5000 ms.
			reloadingStrategy.setRefreshDelay(5000);
			getConfig().setReloadingStrategy(reloadingStrategy);

			// The maps are filled before this registry listens for changes, so only later file
			// reloads call configurationChanged.
			this.reloadServers(false);
			getConfig().addConfigurationListener(this);

		} catch (Throwable e) {
			log.fatal("", e);
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized void reloadServers(boolean flush) {

		Iterator it = getConfig().getKeys();
		Map<String, MapInstanceKeyPool> newMapInstanceKeyPools = new HashMap<String, MapInstanceKeyPool>();
		Map<String, MapInstanceKeyPool> newMapInstanceKeyPreloads = new HashMap<String, MapInstanceKeyPool>();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Only keys with exactly two dot parts ending in "version" declare a name;
			// "search.version" yields "search", while "search.pool.minIdle" has three parts and is
			// only read as a setting.
			String parts[] = key.split("\\.");

			if (parts.length == 2 && (parts[1].equals("version"))) {
				String name = parts[0];
				String namePreloads = name + "_preloads";

				// Defaults: minIdle 1, maxActive 50, version -1, idle eviction after 1800000 ms,
				// eviction runs every 300000 ms, and idle testing on.
				int minIdle = getConfig().getInt(name + ".pool.minIdle", 1);
				int maxActive = getConfig().getInt(name + ".pool.maxActive", 50);
				int version = getConfig().getInt(name + ".version", -1);

				long minEvictableIdleTimeMillis = getConfig().getLong(
						name + ".pool.minEvictableIdleTimeMillis",
						1800 * 1000);
				long timeBetweenEvictionRunsMillis = getConfig()
						.getLong(name + ".pool.timeBetweenEvictionRunsMillis",
								300 * 1000);
				boolean testWhileIdle = getConfig().getBoolean(
						name + ".pool.testWhileIdle", true);

				MapInstanceKeyPool currentPool = mapInstanceKeyPools.get(name);
				// An existing pool is kept unless the file's version is higher; with current
				// version 3, a file saying 3 keeps it and 4 builds a new one, and the replaced
				// pool is closed after the loop. The flush flag does not affect main pools.
				if (currentPool != null && version <= currentPool.getVersion()) {
					newMapInstanceKeyPools.put(name, currentPool);
				} else {
					log.info("registereing name: " + name);
					newMapInstanceKeyPools.put(name, new MapInstanceKeyPool(
							name, minIdle, maxActive, version, testWhileIdle,
							minEvictableIdleTimeMillis,
							timeBetweenEvictionRunsMillis));
				}

				// set preloads
				int preload = getConfig().getInt(name + ".preload.minIdle", 0);
				long preloadMinEvictableIdleTimeMillis = getConfig()
						.getLong(name + ".preload.minEvictableIdleTimeMillis",
								1800 * 1000);
				long preloadTimeBetweenEvictionRunsMillis = getConfig()
						.getLong(
								name + ".preload.timeBetweenEvictionRunsMillis",
								300 * 1000);

				boolean preloadTestWhileIdle = getConfig().getBoolean(
						name + ".preload.testWhileIdle", true);
				int preloadMaxActive = getConfig().getInt(
						name + ".preload.maxActive", 50);

				MapInstanceKeyPool currentPreload = getMapInstanceKeyPreloads()
						.get(name);
				// The preload pool is reused only when the version is not newer and flush is
				// false; configurationChanged passes true, so every file reload rebuilds all
				// preload pools.
				if (currentPreload != null
						&& version <= currentPool.getVersion() && !flush) {
					// the preloads seems to be ok to reuse...
					newMapInstanceKeyPreloads.put(name, currentPreload);
				} else {
					// we need to reload the preloads
					currentPreload = new MapInstanceKeyPool(namePreloads,
							preload, preloadMaxActive, version,
							preloadTestWhileIdle,
							preloadMinEvictableIdleTimeMillis,
							preloadTimeBetweenEvictionRunsMillis);
					newMapInstanceKeyPreloads.put(name, currentPreload);
				}

				String listValue = getConfig().getString(
						name + ".preload.workspaceKeyList", "");
				if (!listValue.equals("")) {
					// The list is split on "|", so "a|b" warms a and then b; each borrow and
					// return leaves the created key idle in the preload pool, and a failure for
					// one workspace key is logged and the loop goes on.
					String workspaceKeys[] = listValue.split("\\|");
					for (int i = 0; i < workspaceKeys.length; i++) {
						String workspaceKey = workspaceKeys[i];
						log.info("preloading: " + workspaceKey);
						try {
							currentPreload.releaseMapInstanceKey(workspaceKey, currentPreload.getMapInstanceKey(workspaceKey));
						} catch (Exception e) {
							log.warn("error occurs preloading mapinstance keys for workspace: " + workspaceKey);
						}
					}
				}
			}
		}

		// The new maps are swapped in only after every name has been processed, and names no
		// longer configured are dropped. The pools that are not kept are closed.
		for (MapInstanceKeyPool pool : mapInstanceKeyPools.values())
			if (!newMapInstanceKeyPools.containsValue(pool))
				pool.close();
		// containsValue uses equals, which MapInstanceKeyPool does not override, so only pools not
		// carried over into the new maps are closed.
		for (MapInstanceKeyPool pool : mapInstanceKeyPreloads.values())
			if (!newMapInstanceKeyPreloads.containsValue(pool))
				pool.close();
		setMapInstanceKeyPools(newMapInstanceKeyPools);
		setMapInstanceKeyPreloads(newMapInstanceKeyPreloads);
	}

	public void configurationChanged(ConfigurationEvent configurationEvent) {
		int type = configurationEvent.getType();
		getConfig();
		// Other configuration events are ignored; only a reload of the file rebuilds the pools.
		if (type == PropertiesConfiguration.EVENT_RELOAD) {
			log.info("configuration changed detected, updating internal names list.");
			reloadServers(true);
		}
	}

	public PropertiesConfiguration getConfig() {
		return config;
	}

	public void setConfig(PropertiesConfiguration config) {
		this.config = config;
	}

	public Map<String, MapInstanceKeyPool> getMapInstanceKeyPools() {
		// reading a property lets the reloading strategy check the file
		config.getString("asdf");
		return mapInstanceKeyPools;
	}

	public void setMapInstanceKeyPools(Map<String, MapInstanceKeyPool> mapInstanceKeyPools) {
		this.mapInstanceKeyPools = mapInstanceKeyPools;
	}

	/**
	 * Unlike getMapInstanceKeyPools, reading the preloads does not trigger a check of the file.
	 */
	public Map<String, MapInstanceKeyPool> getMapInstanceKeyPreloads() {
		return mapInstanceKeyPreloads;
	}

	public void setMapInstanceKeyPreloads(
			Map<String, MapInstanceKeyPool> mapInstanceKeyPreloads) {
		this.mapInstanceKeyPreloads = mapInstanceKeyPreloads;
	}

}
