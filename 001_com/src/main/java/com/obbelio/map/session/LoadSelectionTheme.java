/*
 * Restores saved selection themes after a workspace finishes loading. finishLoading gathers every
 * TableLayer of the geoset. For each one, processSelectionThemes finds that table's
 * "SelectionTheme<layerID>_<n>.properties" files in the workspace folder, sorts them by n and
 * hands each to processSelectionTheme. That method adds a SelectionTheme layer to the geoset at
 * slot n among the table's thematics and builds the matching theme from either a stored query or
 * serialized primary keys. insertInMapJ then places the theme in the feature layer's ThemeList.
 * The files read here are the ones SaveSelectionTheme writes.
 */
package com.obbelio.map.session;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.loader.QueryHelper;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadSelectionTheme implements LoaderListener {

	private static final Log log = LogFactory.getLog(LoadSelectionTheme.class);

	private static QueryParams QUERY_PARAMS = new QueryParams(true, false, true, true, false, SearchType.mbr);

	public void beginLoading(MapWrapper mapWrapper) {
	}

	public void finishLoading(MapWrapper mapWrapper) {
		try {
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();

			// Get all TableLayers
			List list = new ArrayList();
			for (int i = 0; i < geoset.size(); i++) {
				if (geoset.layerAt(i) instanceof TableLayer) {
					list.add(geoset.layerAt(i));
				}
			}

			for (int i = 0; i < list.size(); i++) {
				processSelectionThemes(mapWrapper, (TableLayer) list.get(i));
			}

		} catch (Exception e) {
			log.error("", e);
		}
	}

	private Properties getProperties(File file) throws Exception {
		Properties properties = new Properties();
		FileInputStream fis = new FileInputStream(file);
		try {
			properties.load(fis);
		} finally {
			fis.close();
		}
		return properties;

	}

	private void processSelectionTheme(MapWrapper mapWrapper, TableLayer table, File file) throws Exception {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();

		String name = file.getName();

		// The slot is the text between the first "_" and the first ".";
		// "SelectionTheme12_3.properties" gives 3.
		int themeIndex = Integer.parseInt(name.substring(name.indexOf("_") + 1, name.indexOf(".")));

		Properties properties = getProperties(file);

		SelectionTheme selectionTheme = new SelectionTheme();

		geoset.addNewThemeToTable(table.getLayerID() + "", selectionTheme);
		
		// The target is the table's index minus its thematics count plus the slot, so a table at
		// 10 with 3 thematics and slot 1 puts the theme at 8; SaveSelectionTheme.getFile inverts
		// this formula.
		geoset.move(geoset.getIndex(selectionTheme), geoset.getIndex(table) - geoset.getThematicsNumber(table) + themeIndex);

		com.zalberio.theme.SelectionTheme theme = new com.zalberio.theme.SelectionTheme(selectionTheme.getLayerID() + "");

		final Selection selection = new Selection();

		// A "query" property takes precedence: the query is run again on the table's feature
		// layer, and every matched feature or feature set is added to the selection.
		if (properties.getProperty("query") != null) {
			FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(table.getLayerID() + "");
			QueryHelper.query(properties.getProperty("query"), layer, new QueryHelper.QueryEventListener() {

				public void init(TableInfo ti) throws Exception {
				}

				public void featureSetSelected(FeatureSet fs) throws Exception {
					selection.add(fs);
				}

				public void featureSelected(Feature feature) throws Exception {
					selection.add(feature);
				}
			});
		} else {

			// Without a query, "pks" gives the number of PrimaryKey objects to read from the
			// companion file, such as "SelectionTheme12_3_pks.ser"; a missing or non-numeric count
			// throws NumberFormatException.
			int n = Integer.parseInt(properties.getProperty("pks"));
			File serFile = new File(file.toString().replaceAll("[.]properties", "_pks.ser"));
			FileInputStream fis = new FileInputStream(serFile);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				for (int i = 0; i < n; i++) {
					selection.add((PrimaryKey) ois.readObject());
				}
			} finally {
				fis.close();
			}
		}

		Rendition rendition = new RenditionImpl();
		rendition = RenditionUtil.create(properties.getProperty("rendition"));
		
		theme.setRendition(rendition);
		theme.setSelection(selection);
		
		// new Boolean(String) is true only for "true", ignoring case, so an absent flag leaves the
		// theme hidden, disabled and without a zoom range.
		selectionTheme.setVisible(new Boolean(properties.getProperty("isEnabled")).booleanValue());
		theme.setEnabled(new Boolean(properties.getProperty("isEnabled")).booleanValue());
		theme.setZoom(new Boolean(properties.getProperty("isZoom")).booleanValue());

		if (theme.isZoom()) {
			// Both zoom bounds are read with the single unit named by "zoomUnit".
			LinearUnit unit = UnitFactory.createLinearUnit(properties.getProperty("zoomUnit"));

			theme.setZoomMin(new Distance(Double.parseDouble(properties.getProperty("zoomMin")), unit));
			theme.setZoomMax(new Distance(Double.parseDouble(properties.getProperty("zoomMax")), unit));

		}

		insertInMapJ(mapWrapper, table, theme, themeIndex);
		
		selectionTheme.setTheme(theme);
	}

	private void insertInMapJ(MapWrapper mapWrapper, TableLayer table, com.zalberio.theme.SelectionTheme theme, int themeIndex) throws Exception {

		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(table.getLayerID() + "");
		ThemeList list = layer.getThemeList();

		// Need to account for symbolTheme
		for (int i = geoset.getIndex(table); i >= geoset.getIndex(table) - geoset.getThematicsNumber(table); i--) {
			// Each SymbolTheme between the table and the bottom of its thematics, both ends
			// included, lowers the slot by one; slot 3 with one SymbolTheme in that range becomes
			// 2.
			if (geoset.layerAt(i) instanceof SymbolTheme) {
				themeIndex--;
			}
		}

		// Slot 0 puts the theme at the head of the list.
		if (themeIndex == 0) {
			list.insert(theme, 0);
		} else {
			// Need to account for OverrideTheme
			int n = 0;
			// Otherwise the theme goes right after the slot-th entry that is not an OverrideTheme;
			// with [Override, A, B] and slot 2, A counts 1 and B counts 2, so the theme is
			// inserted at position 3.
			for (int i = 0; i < list.size(); i++) {
				if (list.elementAt(i) instanceof OverrideTheme) {
					continue;
				}
				n = n + 1;
				if (n == themeIndex) {
					list.insert(theme, i + 1);
				}
			}
		}

	}

	private void processSelectionThemes(final MapWrapper mapWrapper, final TableLayer table) throws Exception {

		File folder = new File(mapWrapper.getWorkspace().getPath());
		File[] files = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// Only this table's files are taken, matched by the "SelectionTheme<layerID>_"
				// prefix and the ".properties" suffix.
				if ((file.getName().startsWith("SelectionTheme" + table.getLayerID() + "_")) &&
						file.getName().endsWith(".properties")) {
					return true;
				}
				return false;
			}
		});

		// Properly sort du tableau
		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {
				String name1 = ((File) o1).getName();
				String name2 = ((File) o2).getName();

				// The parsed slot numbers are compared as integers, so "_10" sorts after "_2",
				// which a plain name sort would reverse; slots are then processed lowest first.
				int int1 = Integer.parseInt(name1.substring(name1.indexOf("_") + 1, name1.indexOf(".")));
				int int2 = Integer.parseInt(name2.substring(name2.indexOf("_") + 1, name2.indexOf(".")));

				if (int1 == int2) {
					return 0;
				}

				if (int1 < int2) {
					return -1;
				} else {
					return 1;
				}
			}

			public boolean equals(Object o) {
				return false;
			}
		});

		for (int i = 0; i < files.length; i++) {
			processSelectionTheme(mapWrapper, table, files[i]);
		}

	}

	public void tableLoaded(MapWrapper mapWrapper, TableLayer table) {
	}

	public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme) {
	}

}
