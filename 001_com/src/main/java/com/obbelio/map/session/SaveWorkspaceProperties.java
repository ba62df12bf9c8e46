/*
 * Works as the counterpart of LoadWorkspaceProperties: when saving ends, endSave copies each
 * workspace property into a new Properties object and stores it in the workspace folder; beginSave
 * does nothing.
 */
package com.obbelio.map.session;

import com.obbelio.map.server.MapWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This file saves a workspace.properties in a workspace
 * 
 */
public class SaveWorkspaceProperties implements SaveListener {

	public boolean beginSave(MapWrapper mapWrapper) throws Exception {
		return true;
	}

	public boolean endSave(MapWrapper mapWrapper) throws Exception {

		Properties properties = new Properties();

		Enumeration e = mapWrapper.getWorkspace().getProperties().propertyNames();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = mapWrapper.getWorkspace().getProperty(key);

			properties.setProperty(key, value);

		}

		// An empty property set writes no file, which leaves any older workspace.properties in
		// place.
		if (properties.size() > 0) {
			File file = new File(mapWrapper.getWorkspace().getPath(), "workspace.properties");
			FileOutputStream fos = new FileOutputStream(file);
			try {
				properties.store(fos, null);
			} finally {
				fos.close();
			}
		}

		return true;

	}
}
