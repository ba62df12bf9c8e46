/*
 * Holds objects in a static, process-wide map under caller-chosen keys, each with a store time and
 * a lifetime in milliseconds. The first store starts a daemon Timer that periodically removes
 * entries older than their lifetime, while reads go straight to the map. A waiting read polls
 * briefly for a key that another thread is expected to store.
 */
package com.obbelio.map.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TempObjectUtils {

	private static final Log log = LogFactory
			.getLog(TempObjectUtils.class);

	/**
	 * Hashtable methods lock on the map itself, so the cleaner's synchronized (map) block also
	 * keeps puts and gets out during a sweep.
	 */
	private static Map<Object, Holder> map = new Hashtable<Object, Holder>();

	private static class Holder {
		private long time = -1;
		private long longevity = -1;
		private Object value = null;

		public Holder(Object value, long longevity) {
			super();
			this.value = value;
			this.longevity = longevity;
			// Creation time; storing again under the same key replaces the holder and restarts the
			// lifetime.
			this.time = System.currentTimeMillis();
		}

		public long getTime() {
			return time;
		}

		public long getLongevity() {
			return longevity;
		}

		public Object getValue() {
			return value;
		}

	}

	private static Timer holderCleaner = null;

	/**
	 * The cleaner starts 5 s after the first store and then runs every 10 minutes; the default
	 * lifetime is 30 minutes, so an entry can stay up to about 40 minutes before it is removed.
	 */
	private final static long holderCleanerStart = 5000;
	private final static long holderCleanerInterval = 600000;
	private final static long defaultLongevity = 1800000;

	public static void storeTempObject(Object key, Object value) {
		storeTempObject(key, value, defaultLongevity);
	}

	/**
	 * Synchronized on the class so only one cleaner Timer is created; the true flag makes it a
	 * daemon thread that does not keep the JVM running.
	 */
	public static synchronized void storeTempObject(Object key, Object value, long longevity) {
		if (holderCleaner == null) {
			holderCleaner = new Timer(true);
			holderCleaner.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					int size = map.size();
					long systemTime = System.currentTimeMillis();
					synchronized (map) {
					for (Iterator<Object> it = map.keySet().iterator();
							 it.hasNext(); ) {
						final Object key = it.next();
						// An entry expires once its age exceeds its longevity: stored at time 0
						// with longevity 1800000, it is removed by a sweep at 1800001 because 0 <
						// 1. Removing through the iterator avoids a
						// ConcurrentModificationException.
						if (map.get(key).getTime() <
								(systemTime - map.get(key).getLongevity())) {
							it.remove();
						}
					}
					}
					log.debug("Cleaning temp objects, initial size was " +
							  size + ", new size is " + map.size());
				}
			}, holderCleanerStart, holderCleanerInterval);
		}

		log.debug("storeTempObject key=" + key);
		log.debug("storeTempObject value=" + value);

		map.put(key, new Holder(value, longevity));
	}

	public static Object retrieveTempObjectAndWait(Object key)
			throws InterruptedException {

		// Polls up to 20 times at 50 ms, about one second, then does a final lookup; it returns
		// null if the key never appears, and a stored null value looks the same as a missing key.
		for (int i = 0; (i < 20 && retrieveTempObject(key) == null); i++) {
			log.debug("WAITING state");
			Thread.sleep(50);
		}
		return retrieveTempObject(key);
	}

	/**
	 * Longevity is not checked here, so an expired entry is still returned until the next sweep
	 * removes it.
	 */
	public static Object retrieveTempObject(Object key) {
		log.debug("retrieveTempObject " + key);

		// read the holder once, the cleaner may remove it at any time
		Holder holder = map.get(key);
		if (holder == null) return null;
		return holder.getValue();
	}


}
