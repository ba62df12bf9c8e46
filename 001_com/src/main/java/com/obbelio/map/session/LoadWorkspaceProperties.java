/*
 * Copies each key and value from "workspace.properties" in the workspace folder into the
 * workspace's own properties when loading begins, as the counterpart of SaveWorkspaceProperties;
 * the other loader callbacks do nothing.
 */
package com.obbelio.map.session;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadWorkspaceProperties implements LoaderListener {

	private static final Log log = LogFactory.getLog(LoadWorkspaceProperties.class);

	public void beginLoading(MapWrapper mapWrapper) {
		File file = new File(mapWrapper.getWorkspace().getPath(), "workspace.properties");
		// A missing file is skipped, and read errors are logged rather than thrown, so loading
		// goes on.
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				Properties properties = new Properties();
				try {
					properties.load(fis);
				} finally {
					fis.close();
				}

				Enumeration en = properties.keys();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					mapWrapper.getWorkspace().setProperty(key, properties.getProperty(key));
				}

			} catch (Exception e) {
				log.error("", e);
			}

		}

	}

	public void finishLoading(MapWrapper mapWrapper) {
	}

	public void tableLoaded(MapWrapper mapWrapper, TableLayer table) {
	}

	public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme) {
	}

}
