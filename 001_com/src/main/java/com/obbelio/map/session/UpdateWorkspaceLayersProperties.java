/*
 * Renames the workspace's own layer-keyed properties after a save so their ids follow the new
 * layer numbering, then persists the workspace properties. Only endSave does work.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

import java.util.Enumeration;
import java.util.Properties;

public class UpdateWorkspaceLayersProperties
	implements SaveListener {

	public UpdateWorkspaceLayersProperties() {

	}

	public boolean beginSave(MapWrapper mapWrapper) throws Exception {
		return true;
	}

	public boolean endSave(MapWrapper mapWrapper) throws Exception {
		Workspace workspace = mapWrapper.getWorkspace();
		Properties match = SessionInfoUtil.getLayerIDProperties(workspace);
		Properties newProperties = new Properties();

		for (Enumeration en = match.keys(); en.hasMoreElements(); ) {
			String oldProperty = (String)en.nextElement();
			String newProperty = match.getProperty(oldProperty);

			if (newProperty.equals("-")) {
				continue;
			}

			else {
				newProperties.setProperty(
					newProperty, workspace.getProperty(oldProperty));
			}
		}

		// Every old key is removed only after all values have been copied, because one layer's new
		// name can equal another layer's old name; setting before removing would delete renamed
		// entries. Keys marked "-" are removed and not written back.
		for (Enumeration en = match.keys(); en.hasMoreElements(); ) {
			String property = (String)en.nextElement();

			workspace.removeProperty(property);
		}

		for (Enumeration en = newProperties.keys(); en.hasMoreElements(); ) {
			String property = (String)en.nextElement();

			workspace.setProperty(property, newProperties.getProperty(property));
		}

		workspace.saveProperties();
		return true;
	}
}
