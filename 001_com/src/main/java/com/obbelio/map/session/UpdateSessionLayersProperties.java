/*
 * Rebuilds the workspace's layers.properties file around a save. beginSave removes any existing
 * copy. endSave writes a new copy from the workspace's own properties, using the key mapping
 * returned by SessionInfoUtil.getLayerIDProperties to rename each key. Both methods return true.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.SortedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class UpdateSessionLayersProperties implements SaveListener {

	public UpdateSessionLayersProperties() {

	}

	public boolean beginSave(MapWrapper mapWrapper) throws Exception {
		Workspace workspace = mapWrapper.getWorkspace();
		File file = new File(workspace.getPath(), "layers.properties");

		if (file.exists()) {
			file.delete();
		}

		return true;
	}

	public boolean endSave(MapWrapper mapWrapper) throws Exception {
		Workspace workspace = mapWrapper.getWorkspace();
		Properties match = SessionInfoUtil.getLayerIDProperties(workspace);
		Properties sessionProperties = new SortedProperties();

		for (Enumeration e = match.keys(); e.hasMoreElements();) {
			String oldProperty = (String) e.nextElement();
			String newProperty = match.getProperty(oldProperty);

			// A mapped name of "-" drops the entry. Otherwise the value is moved to the new key:
			// if "a" maps to "b", the workspace value of "a" is stored under "b".
			if (!newProperty.equals("-")) {
				sessionProperties.setProperty(newProperty, workspace
						.getProperty(oldProperty));
			}
		}

		File file = new File(workspace.getPath(), "layers.properties");

		if (sessionProperties.size() > 0) {
			FileOutputStream fos = new FileOutputStream(file);

			try {
				sessionProperties.store(fos, null);
			} finally {
				fos.close();
			}
		}

		else {
			// With nothing to store, an empty file is still created, so the file exists after
			// every save that reaches this point.
			file.createNewFile();
		}

		return true;
	}
}
