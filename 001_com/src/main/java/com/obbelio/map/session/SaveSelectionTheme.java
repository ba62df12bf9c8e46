/*
 * Saves the selection themes of persistent tables. beginSave first clears old SelectionTheme files
 * from the target folder. Then, as SaveCommand reports each geoset layer, layerEvent keeps only
 * selection themes whose parent table is a PersistentTable. For each of these it writes the
 * rendition, enabled flag and zoom settings to a properties file, and it stores the selection
 * either as its query text or as serialized primary keys. LoadSelectionTheme reads these file
 * names and keys back.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.theme.ThemeList;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;

public class SaveSelectionTheme implements LayerEventListener, SaveListener {

	public boolean layerEvent(MapWrapper mapWrapper, LayerInterface layer) throws Exception {

		// If is not SelectionTheme, do nothing
		if (!(layer instanceof SelectionTheme)) {
			return true;
		}

		// If is a SelectionTheme from non-PersistentTable, do nothing
		TableLayer parent = (TableLayer) ((SelectionTheme)layer).getParent();
		if (!(mapWrapper.getWorkspace().getTable(parent.getName()) instanceof PersistentTable)) {
			return true;
		}

		// The live theme is found in the parent feature layer's ThemeList by the selection theme's
		// layer ID.
		ThemeList themeList = ((FeatureLayer) mapWrapper.getMapJ().getLayers().get(parent.getLayerID() + "")).getThemeList();
		com.zalberio.theme.SelectionTheme theme = (com.zalberio.theme.SelectionTheme) themeList.getTheme(layer.getLayerID() + "");

		// Get the filename
		File propertiesFile = getFile(mapWrapper, parent, layer);
		Properties properties = getSelectionThemeProperties(theme, (SelectionTheme) layer, propertiesFile);

		// Write the Properties file
		saveProperties(properties, propertiesFile);

		return true;

	}

	private File getFile(MapWrapper mapWrapper, TableLayer parent, LayerInterface layer) throws Exception {

		Geoset geoset = mapWrapper.getWorkspace().getGeoset();

		// The file name uses the ID returned by SessionInfoUtil.getFutureLayerID, not the parent's
		// current layer ID.
		int layerID = SessionInfoUtil.getFutureLayerID(mapWrapper.getWorkspace(), parent.getLayerID());

		// Take the selectionTheme position in Geoset
		int themeLayerRelativeIndex = geoset.getThematicsNumber(parent) - (geoset.getIndex(parent) - geoset.getIndex(layer));

		// The slot is the parent's thematics count minus the distance from parent to theme: a
		// parent at 10 with 3 thematics and the theme at 8 gives 1, hence a name like
		// "SelectionTheme12_1.properties".
		String name = "SelectionTheme" + layerID + "_" + themeLayerRelativeIndex + ".properties";

		return new File(mapWrapper.getWorkspace().getPath(), name);
	}

	private void saveProperties(Properties properties, File file) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			properties.store(fos, null);
		} finally {
			fos.close();
		}
	}

	private Properties getSelectionThemeProperties(com.zalberio.theme.SelectionTheme theme, SelectionTheme selectionTheme, File propertiesFile)
			throws IOException {
		Properties properties = new Properties();

		// Save the Query in the properties

		if (selectionTheme.getQuery() == null) {
			// Without a query, the selection is kept as primary keys in a companion "_pks.ser"
			// file beside the properties file; after the loop, i equals the key count and is
			// stored as "pks".
			PrimaryKey[] pks = theme.getSelection().getPrimaryKeys();
			int i = 0;
			File serFile = new File(propertiesFile.toString().replaceAll("[.]properties", "_pks.ser"));
			FileOutputStream fos = new FileOutputStream(serFile);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				for (i = 0; i < pks.length; i++) {
					oos.writeObject(pks[i]);
				}
				oos.flush();
			} finally {
				fos.close();
			}

			properties.setProperty("pks", i + "");
		} else {
			properties.setProperty("query", selectionTheme.getQuery());
		}

		// The rendition is stored as XML text through RenditionUtil.
		properties.setProperty("rendition", RenditionUtil.toXml(theme.getRendition()));

		// If enabled
		properties.setProperty("isEnabled", theme.isEnabled() + "");

		properties.setProperty("isZoom", theme.isZoom() + "");
		if (theme.isZoom()) {
			properties.setProperty("zoomMin", theme.getZoomMin().getScalarValue() + "");
			properties.setProperty("zoomMax", theme.getZoomMax().getScalarValue() + "");
			// Only zoomMin's unit is written, and both bounds are read back with that unit.
			properties.setProperty("zoomUnit", theme.getZoomMin().getUnit().getAbbreviation());
		}

		return properties;

	}

	public boolean beginSave(MapWrapper mapWrapper) throws Exception {

		File dir = new File(mapWrapper.getWorkspace().getPath());
		// This runs on the clone's workspace path, which is already the save target, and deletes
		// every SelectionTheme .properties and .ser file there, so themes that no longer exist
		// leave no stale files before layerEvent writes new ones.
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.getName().startsWith("SelectionTheme") && (pathname.getName().endsWith(".properties") || pathname.getName().endsWith(".ser"))) {
					return true;
				}
				return false;
			}
		});

		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

		return true;
	}

	public boolean endSave(MapWrapper newMapWrapper) throws Exception {
		return true;
	}

}
