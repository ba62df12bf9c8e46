/*
 * Applies a batch of select and unselect changes to a shared Selection. execute walks
 * featuresStates as pairs of key text and state text, rebuilds each PrimaryKey with
 * buildPrimaryKey from the column types of the parent layer's table, and adds the key to the
 * selection or removes it.
 */
package com.obbelio.map.tools.browse.server;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Selection;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UpdateSelectionCommand implements Command {
	
	Selection mapJSelection;
	
	/**
	 * Alternating entries: a key, then its state; only toString of each element is used.
	 */
	List featuresStates;

	String parentLayerID;
	
	MapWrapper mapWrapper;

	public void execute() throws Exception {
		Iterator it = featuresStates.iterator();
		FeatureLayer layer = ((FeatureLayer) mapWrapper.getMapJ().getLayers()
				.get(parentLayerID));
		TableInfo ti = layer.getTableInfo();
		// the list alternates a key and its selected state
		while (it.hasNext()) {
			String key = it.next().toString();
			PrimaryKey pk = buildPrimaryKey(ti, key);
			String s = it.next().toString();
			// Only text equal to true, ignoring case, selects; anything else removes; a list of
			// odd length makes the second next call throw.
			boolean selected = new Boolean(s).booleanValue();
			if (!selected) {
				mapJSelection.remove(pk);
			} else {
				mapJSelection.add(pk);
			}
		}
	}

	/**
	 * Splits the key on the literal separator and converts part i by the type of the i-th
	 * primary-key column: types 3 and 4 become Integer, 5, 6 and 9 Double, 8 a Date through the
	 * Date(String) constructor, 1 Boolean and 7 plain text; any other type throws. The key must
	 * not have more parts than the table has key columns, and each part must parse for its type.
	 */
	private PrimaryKey buildPrimaryKey(TableInfo ti, String s) throws Exception {
		String[] s2 = s.split("koremdummyseparator");
		Attribute[] atts = new Attribute[s2.length];
		for (int i = 0; i < atts.length; i++) {
			Attribute att = null;
			int c = ti.getColumnType(ti.getPrimaryKeyInfo()[i]);
			if (c == 4) {
				att = new Attribute(new Integer(s2[i]));
			} else if (c == 3) {
				att = new Attribute(new Integer(s2[i]));
			} else if (c == 6) {
				att = new Attribute(new Double(s2[i]));
			} else if (c == 5) {
				att = new Attribute(new Double(s2[i]));
			} else if (c == 9) {
				att = new Attribute(new Double(s2[i]));
			} else if (c == 8) {
				att = new Attribute(new Date(s2[i]));
			} else if (c == 1) {
				att = new Attribute(new Boolean(s2[i]));
			} else if (c == 7) {
				att = new Attribute(s2[i]);
			} else {
				throw new RuntimeException(
						"builPrimaryKey not implemented for this columnType="
								+ c);
			}
			atts[i] = att;
		}
		return new PrimaryKey(atts);
	}

	public boolean isReadyToCallExecute() {
		// mapWrapper and parentLayerID are not checked here, though execute needs both.
		return featuresStates != null && mapJSelection != null;
	}

	public void reset() {
	}

	public void setFeaturesStates(List featuresStates) {
		this.featuresStates = featuresStates;
	}

	public void setSelection(Selection mapJSelection) {
		this.mapJSelection = mapJSelection;
	}

	public Selection getSelection() {
		return mapJSelection;
	}

	public void setParentLayerID(String parentLayerID) {
		this.parentLayerID = parentLayerID;
	}
	
	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

}
