/*
 * Keeps a list of named database connections in miconnections.properties, stored as flat keys of
 * the form Connection<n>_<field>, with n counting up from 1. A single shared instance loads the
 * file from the class path when it is first requested. Every lookup scans n = 1, 2, ... until no
 * Connection<n>_name key exists, so entries after a gap are never seen. create registers a
 * connection with ConnectionFactory and then writes it into the properties, which save stores to
 * the os stream when one is set, or else to a file. Reads and writes lock the shared properties
 * object.
 */
package com.obbelio.map.util;

import com.obbelio.util.SortedProperties;
import com.obbelio.util.Tools;
import com.zalberio.dp.conn.ConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class MIConnectionsUtils {
	public static final String KEY_NAME = "name";
	public static final String KEY_DRIVER = "driver";
	public static final String KEY_URL = "url";
	public static final String KEY_USER = "user";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_IS_XY = "is_xy";
	public static final String KEY_PRESTART = "prestart";
	public static final String KEY_MAX = "max";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_PREFETCH = "prefetch";

	/**
	 * When non-null, save stores the properties to this stream instead of to the file under
	 * filesHome.
	 */
	OutputStream os = null;

	private static MIConnectionsUtils miConnectionsUtils = null;
	Properties properties = null;
	
	private MIConnectionsUtils() throws IOException {
		load();
	}
	
	/**
	 * Lazily creates the single instance, which loads the file; if that load throws, the field
	 * stays null and the next call tries again.
	 */
	public static MIConnectionsUtils getMIConnectionsUtils() throws IOException {
		if (miConnectionsUtils == null) {
			miConnectionsUtils = new MIConnectionsUtils();
		}
		return miConnectionsUtils;
	}
	
	public Properties getProperties(String name) {
		synchronized(this.properties) {
			int index = getPrefixNumber(name);
			// An unknown name returns null rather than an empty Properties.
			if(index == -1) return null;
			Properties properties = new Properties();
			Enumeration en = this.properties.propertyNames();
			while (en.hasMoreElements()) {
				String property = (String) en.nextElement();
				// Matching the prefix with its trailing underscore keeps Connection1_ from also
				// picking up Connection12_ keys; the copied key keeps only what follows the first
				// underscore, so Connection2_url becomes url.
				if(property.startsWith("Connection" + index + "_")) properties.setProperty(property.substring(property.indexOf("_") + 1), this.properties.getProperty(property));
			}
			return properties;
		}
	}
	
	public String[] getConnectionNames() {
		synchronized(properties) {
			ArrayList al = new ArrayList();
			// Stops at the first missing number, so names come back in numeric order.
			for (int i = 1; properties.getProperty("Connection" + i + "_" + "name") != null; i++) {
				al.add(properties.getProperty("Connection" + i + "_" + "name"));
			}
			return (String[]) al.toArray(new String[0]);
		}
	}

	private int getPrefixNumber(String name) {
		int index = -1;
		for (index = 1; properties.getProperty("Connection" + index + "_" + "name") != null; index++) {
			if(properties.getProperty("Connection" + index + "_" + "name").equals(name)) {
				return index;
			}
		}
		return -1;
	}

	void createMIConnection(String name, String driver, String url, String user, String password,
			boolean is_xy, int prestart, int max, int timeout, int prefetch) {
		Properties properties = new Properties();
		// Only prefetch and is_xy go in the extra properties; the other settings are passed as
		// separate arguments.
		properties.setProperty("prefetch", prefetch + "");
		properties.setProperty("is_xy", is_xy + "");
		ConnectionFactory.addNamedConnection(name, driver, url, user, password, 
				properties, prestart, max, timeout);
	}

	void saveToMIConnectionsFile(String name, String driver, String url, String user, String password,
			boolean is_xy, int prestart, int max, int timeout, int prefetch) throws IOException {
		synchronized (properties) {
			int i;
			String prefix; 
			// Stops at the slot already holding this name or at the first free number: with names
			// at 1 and 2, a new name lands in slot 3, while the name at 2 is overwritten in place.
			for (i = 1; properties.getProperty(prefix = "Connection" + i + "_" + "name") != null; i++) {
				if (properties.getProperty(prefix).equals(name)) break;
			}
			properties.setProperty(prefix = "Connection" + i + "_" + "name", name);
			properties.setProperty(prefix = "Connection" + i + "_" + "driver", driver);
			properties.setProperty(prefix = "Connection" + i + "_" + "url", url);
			properties.setProperty(prefix = "Connection" + i + "_" + "user", user);
			properties.setProperty(prefix = "Connection" + i + "_" + "password", password);
			properties.setProperty(prefix = "Connection" + i + "_" + "is_xy", is_xy + "");
			properties.setProperty(prefix = "Connection" + i + "_" + "prestart", prestart + "");
			properties.setProperty(prefix = "Connection" + i + "_" + "max", max + "");
			properties.setProperty(prefix = "Connection" + i + "_" + "timeout", timeout + "");
			properties.setProperty(prefix = "Connection" + i + "_" + "prefetch", prefetch + "");
			save();
		}
	}

	public void create(String name, String driver, String url, String user, String password,
			boolean is_xy, int prestart, int max, int timeout, int prefetch) throws IOException {
		// Registers the live connection before persisting it; the called methods lock the same
		// object again, which Java allows for the thread already holding the lock.
		synchronized (properties) {
			createMIConnection(name, driver, url, user, password, is_xy, prestart, max, timeout, prefetch);
			saveToMIConnectionsFile(name, driver, url, user, password, is_xy, prestart, max, timeout, prefetch);
		}
	}

	void load() throws IOException {
			properties = new SortedProperties();
			InputStream is = MIConnectionsUtils.class.getClassLoader()
					.getResource("miconnections.properties").openStream();
			try {
				properties.load(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
	}
	
	public boolean connectionExists(String name) throws IOException {
		synchronized (properties) {
			for (int i = 1; properties.getProperty("Connection" + i + "_"
					+ "name") != null; i++) {
				if (properties.getProperty("Connection" + i + "_" + "name")
						.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void remove(String name) throws IOException {
		synchronized (properties) {
			int index = getPrefixNumber(name);
			if(index == -1) return;
			Properties newProperties = new SortedProperties();
			Enumeration en = properties.propertyNames();
			while (en.hasMoreElements()) {
				String property = (String) en.nextElement();
				if(!property.startsWith("Connection" + index + "_")) {
					// 10 is the length of "Connection", so this reads the number between that word
					// and the first underscore.
					int n = Integer.parseInt(property.substring(10, property.indexOf("_")));
					String partialKey = property.substring(property.indexOf("_") + 1);
					// Keys above the removed index shift down by one so numbering stays without
					// gaps: removing 2 of 3 turns Connection3_url into Connection2_url and keeps
					// Connection1 keys as they are.
					if(n > index) {
						newProperties.setProperty("Connection" + (n - 1) + "_" + partialKey, properties.getProperty(property));
					} else {
						newProperties.setProperty(property, properties.getProperty(property));
					}
				}
			}
			// Refilling the existing object rather than replacing it keeps the monitor that other
			// methods synchronize on the same.
			properties.clear();
			properties.putAll(newProperties);
			save();
		}
	}

	void save() throws IOException {
		if (os != null) {
			properties.store(os, null);
		} else {
			// Writes to filesHome/WEB-INF/classes/miconnections.properties, where filesHome comes
			// from Tools.getString.
			File file = new File(new File(new File(Tools.getString("filesHome"), "WEB-INF"), "classes"), "miconnections.properties");
			OutputStream fileStream = new FileOutputStream(file);
			try {
				properties.store(fileStream, null);
			} finally {
				fileStream.close();
			}
		}
	}
}
