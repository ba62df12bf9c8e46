/*
 * Hands out map instance keys per encoded workspace key from a commons-pool GenericKeyedObjectPool
 * whose objects are made, checked and destroyed by MapInstanceKeyPoolableObjectFactory. A caller
 * either borrows a key with getMapInstanceKey and later hands it back with releaseMapInstanceKey,
 * or takes one with getStatefulMapInstanceKey, which invalidates it at once so the pool stops
 * tracking it. When debug logging is on, a timer logs active and idle counts.
 */
package com.obbelio.map.pool;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class MapInstanceKeyPool {

	public static final String DEFAULT_POOL_NAME = "default";
	private static final Log log = LogFactory
			.getLog(MapInstanceKeyPool.class);

	private GenericKeyedObjectPool pool = null;

	private Timer	poolInfoTimer = null;

	private int version = -1;
	
	private MapInstanceKeyPoolableObjectFactory objectFactory = null;
	
	private String name = null;
	
	/**
	 * Any Throwable during setup is logged as fatal and not rethrown, so construction never
	 * throws, and pool stays null if creating it failed.
	 */
	public MapInstanceKeyPool(String name, int minIdle, int maxActive,
								int version, boolean testWhileIdle,
								long minEvictableIdleTimeMillis,
								long timeBetweenEvictionRunsMillis) {
		
		this.version = version;
		this.name = name;
		
		try {
			
			log.debug("Initializing pool object factory : name=" + name);
			log.debug("minIdle=" + minIdle);
			log.debug("maxActive=" + maxActive);
			log.debug("minEvictableIdleTimeMillis=" + minEvictableIdleTimeMillis);
			log.debug("timeBetweenEvictionRunsMillis="+ timeBetweenEvictionRunsMillis);
			log.debug("testWhileIdle=" + testWhileIdle);

			// Creating the object pool
			GenericKeyedObjectPool.Config poolConfig = new GenericKeyedObjectPool.Config();
			poolConfig.minIdle = minIdle;
			poolConfig.maxActive = maxActive;
			// Each borrow runs the factory's validateObject, so a key whose MapWrapper has left
			// MapStore is destroyed instead of handed out.
			poolConfig.testOnBorrow = true;
			poolConfig.minEvictableIdleTimeMillis  = minEvictableIdleTimeMillis;
			poolConfig.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis; 
			poolConfig.testWhileIdle = testWhileIdle;
			// In commons-pool a negative value tests ceil(idle / 1) objects per eviction run, so
			// -1 means every idle object is tested on each run.
			poolConfig.numTestsPerEvictionRun = -1;
			
			objectFactory = new MapInstanceKeyPoolableObjectFactory();
			pool = new GenericKeyedObjectPool(objectFactory, poolConfig);
			pool.setMinIdle(poolConfig.minIdle);

			if (log.isDebugEnabled()) {
				// The timer thread is a daemon, so it does not keep the JVM alive; the first
				// status line comes after 60000 ms, then one every 300000 ms.
				poolInfoTimer = new Timer(true);
				poolInfoTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						log.debug(getStatusMessage());
					}
				}, 60000, 5 * 60000);
			}

		} catch (Throwable e) {
			log.fatal("Unable to init MapInstanceKeyPool, application will not works...", e);
		}

	}

	public int getVersion(){
		return version;
	}
	
	private String getStatusMessage() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("Name '" + name + "', there is "
					+ pool.getNumActive() + " active mapInstanceKey(s) and "
					+ pool.getNumIdle() + " idle mapInstanceKey(s)");
			return sb.toString();
		} catch (Exception e) {
			log.error("", e);
			return "Unable to print status information";
		}
	}

	/**
	 * Works like getMapInstanceKey, but the borrowed key is invalidated before it is returned, so
	 * the factory destroys it and drops it from its list, and it is handed out for good rather
	 * than released.
	 */
	public String getStatefulMapInstanceKey(String encodedWorkspaceKey) throws Exception {
		try {

			// When a workspace key has no objects at all, preparePool with true creates minIdle
			// objects right away; with minIdle 1, one key is made and then borrowed.
			if (pool.getNumActive(encodedWorkspaceKey) == 0
					&& pool.getNumIdle(encodedWorkspaceKey) == 0) {
				pool.preparePool(encodedWorkspaceKey, true);
			}

			Object mapInstanceObj = pool.borrowObject(encodedWorkspaceKey);
			String mapInstanceKey = mapInstanceObj.toString();

			log.debug("Getting mapInstanceKey " + mapInstanceKey
					+ " from the pool for workspaceKey :"
					+ encodedWorkspaceKey);
			pool.invalidateObject(encodedWorkspaceKey, mapInstanceKey);

			return mapInstanceKey;

		} finally {
			// Runs in finally, so the counts are logged even when the borrow throws.
			log.debug(getStatusMessage());
		}
	}

	public String getMapInstanceKey(String encodedWorkspaceKey) throws Exception {

		try {

			if (pool.getNumActive(encodedWorkspaceKey) == 0
					&& pool.getNumIdle(encodedWorkspaceKey) == 0) {
				pool.preparePool(encodedWorkspaceKey, true);
			}

			Object mapInstanceObj = pool.borrowObject(encodedWorkspaceKey);
			String mapInstanceKey = mapInstanceObj.toString();

			log.debug("Getting mapInstanceKey " + mapInstanceKey
					+ " from the pool for workspaceKey :" + encodedWorkspaceKey);

			return mapInstanceKey;

		} finally {
			log.debug(getStatusMessage());
		}
	}

	/**
	 * The key must be one borrowed through getMapInstanceKey for the same workspace key; it goes
	 * back to that key's idle objects.
	 */
	public void releaseMapInstanceKey(String encodedWorkspaceKey,
			String mapInstanceKey) throws Exception {

		log.debug("returning mapInstanceKey " + mapInstanceKey
				+ " to the pool for workspaceKey :" + encodedWorkspaceKey);
		try {
			pool.returnObject(encodedWorkspaceKey, mapInstanceKey);
		} finally {
			log.debug(getStatusMessage());
		}
	}

	public void setMapInstanceKeyPoolableObjectFactory(
			MapInstanceKeyPoolableObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
		// The pool uses the new factory from now on; objects recorded in the old factory's keys
		// map stay there.
		pool.setFactory(objectFactory);
	}

	public MapInstanceKeyPoolableObjectFactory getMapInstanceKeyPoolableObjectFactory() {
		return objectFactory;
	}

	/**
	 * Destroys the idle instances and stops the evictions and the status lines. Instances still
	 * borrowed are destroyed when they are returned.
	 */
	public void close() {
		if (poolInfoTimer != null)
			poolInfoTimer.cancel();
		try {
			pool.close();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	public void clearWorkspace(String encodedWorkspaceKey) {
		log.info("clearing workspace " + encodedWorkspaceKey);
		// Destroys only the idle objects kept for this workspace key; borrowed ones are untouched.
		pool.clear(encodedWorkspaceKey);
		log.debug(getStatusMessage());
	}

}
