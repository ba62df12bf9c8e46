/*
 * Works out how layer-keyed workspace property names must be renumbered when a workspace is saved.
 * getLayerIDProperties pulls the layer id out of each matching property name and asks
 * getFutureLayerID for the layer's new position. The isPersistent overloads and
 * isPersistentQueryTable decide which layers count: only those backed by persistent tables, or by
 * query tables whose source tables are all persistent. The resulting map is read by the save
 * listeners that rewrite layer properties.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionInfoUtil {

	private static final Log log = LogFactory.getLog(SessionInfoUtil.class);

	/**
	 * Property-name shapes that carry a layer id as a dot-separated all-digit segment; a property
	 * matching none of them keeps oldLayerID at -1 and is left out of the result.
	 */
	private static final String[] layerIDPropertyRegExes = {
			"^com[.]korem[.]map[.]tools[.]hotlink[.][0-9]+[.].*$",
			"^com[.]korem[.]map[.]tools[.]display[.][0-9]+[.].*$",
			"^display[.]layer[.][0-9]+[.].*$",
			"^display[.].*[.][0-9]+$",
			"^label[.]following[.]layer[.][0-9]+$" };

	public static Properties getLayerIDProperties(Workspace workspace)
			throws Exception {
		Properties properties = new Properties();

		for (Enumeration en = workspace.getProperties().propertyNames(); en
				.hasMoreElements();) {
			String property = (String) en.nextElement();
			int oldLayerID = -1;

			for (int i = 0; i < layerIDPropertyRegExes.length; i++) {
				if (property.matches(layerIDPropertyRegExes[i])) {
					String[] items = property.split("[.]");

					// If several segments are numeric, the last one wins: for
					// "display.layer.3.color" the items are display, layer, 3, color, so
					// oldLayerID becomes 3.
					for (int j = 0; j < items.length; j++) {
						if (items[j].matches("^[0-9]+$")) {
							oldLayerID = Integer.parseInt(items[j]);
						}
					}
				}
			}

			if (oldLayerID == -1) {
				continue;
			}

			int newLayerID = getFutureLayerID(workspace, oldLayerID);

			// "-" marks a layer that will not be saved; callers test for it and drop the property
			// instead of renaming it.
			if (newLayerID == -1) {
				properties.put(property, "-"); // no value
				continue;
			}

			else {
				// With oldLayerID 3 and newLayerID 1, "display.layer.3.color" maps to
				// "display.layer.1.color".
				properties.put(property, property.replaceFirst("[.]"
						+ oldLayerID, "." + newLayerID));
			}

		}

		return properties;
	}

	/**
	 * Numbers persistent layers from 1: table layers first in geoset order, then theme layers from
	 * the end of the geoset backwards. For persistent layers [table id 7, theme id 9, table id 4]
	 * this gives 7→1, 4→2, 9→3. Returns -1 when the id belongs to no persistent table or theme
	 * layer.
	 */
	public static int getFutureLayerID(Workspace workspace, int layerID)
			throws Exception {
		Geoset geoset = workspace.getGeoset();
		int n = 1;

		for (int i = 0; i < geoset.size(); i++) {
			if (!isPersistent(workspace, geoset.layerAt(i)))
				continue;

			if (!(geoset.layerAt(i) instanceof TableLayer))
				continue;

			if (geoset.layerAt(i).getLayerID() == layerID)
				return n;

			n++;
		}

		for (int i = geoset.size() - 1; i >= 0; i--) {
			if (!isPersistent(workspace, geoset.layerAt(i)))
				continue;

			if (!(geoset.layerAt(i) instanceof ThemeLayer))
				continue;

			if (geoset.layerAt(i).getLayerID() == layerID)
				return n;

			n++;
		}

		return -1;
	}

	public static boolean isPersistent(Workspace workspace, Table table) {
		if (table instanceof QueryTable) {
			return isPersistentQueryTable(workspace, table);
		}

		return table instanceof PersistentTable;
	}

	public static boolean isPersistent(Workspace workspace,
			LayerInterface layer) {
		// A table layer is judged by the workspace table with the same name as the layer.
		if (layer instanceof TableLayer) {
			return isPersistent(workspace, workspace.getTable(layer.getName()));
		}

		else if (layer instanceof ThemeLayer) {
			// Selection themes are never persistent; other themes follow the table of their parent
			// layer.
			if (layer instanceof SelectionTheme)
				return false;
			TableLayer tableLayer = (TableLayer) workspace.getGeoset()
					.findLayerByID(workspace.getGeoset().getParentLayerID(layer));

			if (workspace.getTable(tableLayer.getName()) instanceof PersistentTable)
				return true;
			
			if (isPersistentQueryTable(workspace, workspace.getTable(tableLayer.getName()))) return true;
		}

		return false;
	}

	public static boolean isPersistentQueryTable(Workspace workspace,
			Table table) {
		try {
			if (table instanceof QueryTable) {
				Table[] tables = ((QueryTable) table)
						.getSourceTables(workspace);

				for (int i = 0; i < tables.length; i++) {
					if (tables[i] instanceof QueryTable
							&& !isPersistentQueryTable(workspace, tables[i]))
						return false;
					// A source that is itself a query table is resolved recursively through the
					// Table overload.
					if (!isPersistent(workspace, tables[i]))
						return false;
				}
				return true;
			}
		} catch (Exception e) {
			log.error("", e);
			return true;
		}

		return true; // all other tables are persistent
	}
}
