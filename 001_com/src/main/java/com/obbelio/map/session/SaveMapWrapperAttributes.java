/*
 * At the end of a save, writes the map wrapper's String attributes, except "workspaceKey", to
 * "MapWrapperAttributes.properties" in the workspace folder; beginSave does nothing.
 */
package com.obbelio.map.session;

import com.obbelio.map.server.MapWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveMapWrapperAttributes implements SaveListener {
	private static final Log logger = LogFactory.getLog(SaveMapWrapperAttributes.class);

	public boolean endSave(MapWrapper mapWrapper) throws Exception {
		Properties properties = new Properties();

		Enumeration e = mapWrapper.getAttributeKeys();

		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = mapWrapper.getAttribute(key);

			// An attribute is skipped unless both its key and its value are Strings, since only
			// those can be set on Properties.
			if (key instanceof String && value instanceof String) {
				if (!((String)key).equals("workspaceKey")) {
					properties.setProperty((String)key, (String)value);
				}
			}
		}

		// With no qualifying attribute, no file is written, so any older file in the folder stays
		// as it was.
		if (properties.size() > 0) {
			File file = new File(mapWrapper.getWorkspace().getPath(),
					"MapWrapperAttributes.properties");
			logger.debug("file=" + file);

			FileOutputStream fos = new FileOutputStream(file);
			try {
				properties.store(fos, null);
			} finally {
				fos.close();
			}
		}

		return true;

	}

	public boolean beginSave(MapWrapper newMapWrapper) throws Exception {
		return true;

	}
}
