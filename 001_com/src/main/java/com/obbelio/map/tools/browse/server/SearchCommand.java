/*
 * Runs an attribute search over one map layer and turns the matches into a map selection. A caller
 * sets the layer, field, operator, value and optional selection name through the setters, and
 * passes in the Selection to fill, before calling execute. execute scans every feature of the
 * layer and tests each with a filter from FeatureFilterFactory. It records the primary keys of
 * matches in that Selection and registers the result as a new named layer or as a selection theme.
 * Afterwards getResultsetSize and getLayerID report the match count and the layer holding the
 * result, while updateHistory keeps a short deduplicated list of past criteria.
 */
package com.obbelio.map.tools.browse.server;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.browse.server.filter.FeatureFilter;
import com.obbelio.map.tools.browse.server.filter.FeatureFilterFactory;
import com.obbelio.servlets.Command;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Selection;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchCommand implements Command {
	private static final Log log = LogFactory.getLog(SearchCommand.class);

	/**
	 * Id of the searched layer; execute replaces it with the id of the new layer when a named
	 * selection with matches is saved.
	 */
	String layerID;

	MapWrapper mapWrapper;

	String field;

	String _operator;

	String value;

	String selectionName;

	/**
	 * Set by execute from the selection size; keeps its previous value if execute fails before
	 * that point.
	 */
	int resultsetSize;
	
	/**
	 * execute clears and refills this same object, so whoever passed it in sees the matches there.
	 */
	Selection mapJSelection;
	
	/**
	 * Collects every column name of the layer's table in column order; on any failure, such as an
	 * unknown layerID, the error is logged and the names gathered so far are returned, possibly
	 * none.
	 */
	public Vector getColumnsNames() {
		Vector names = new Vector();
		try {
			TableInfo tableInfo = ((FeatureLayer) mapWrapper.getMapJ()
					.getLayers().get(layerID)).getTableInfo();
			int columnCount = tableInfo.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				names.add(tableInfo.getColumnName(i));
			}
		} catch (Exception e) {
			log.error(e);
		}
		return names;
	}

	public void setMapJSelection(Selection mapJSelection){
		this.mapJSelection=mapJSelection;
	}
	
	public void execute() throws Exception {
		FeatureSet fs = null;

		Vector searchResult = new Vector();
		try {
			LayerInterface li = mapWrapper.getWorkspace().getGeoset()
					.findLayerByID(layerID);
			FeatureLayer layer = ((FeatureLayer) mapWrapper.getMapJ()
					.getLayers().get(layerID));
			// Reads every feature with all columns, so the filter can reach the chosen field by
			// its column index.
			fs = layer.searchAll(getColumnsNames(), new QueryParams(true, true, true, true,
					true, SearchType.entire));
			TableInfo tableInfo = fs.getTableInfo();
			// select the features matching the filter
			Feature ftr = null;
			int count=0;
            
			{
				FeatureFilter featureFilter = null;
				// Emptied first so the selection holds only this run's matches.
				mapJSelection.clear();
				// With no value no filter is built and no feature is selected; an unrecognised
				// operator likewise gives a null filter and no matches.
				if(this.value!=null){
					featureFilter = FeatureFilterFactory.getFilter(field, _operator, this.value);
				}
				while ((ftr = fs.getNextFeature()) != null) {
					boolean selected = false;
					if (featureFilter != null) {
						selected = featureFilter.filterFeature(ftr, tableInfo.getColumnIndex(field));
					}
					if (selected) {
						count++;
						// Copies the feature's primary key attributes into a new PrimaryKey before
						// adding it to the selection.
						Iterator it = ftr.getPrimaryKey().getAttributeIterator();
						List pks = new ArrayList();
						while (it.hasNext()) {
							Attribute att = (Attribute) it.next();
							att.getString();
							pks.add(att);
						}
						Attribute[] atts = (Attribute[]) pks
								.toArray(new Attribute[] {});
						PrimaryKey pk = new PrimaryKey(atts);
						mapJSelection.add(pk);
					}
				}
				// Checked only when assertions are enabled.
				assert count==mapJSelection.getPrimaryKeys().length;
			}
			String quote = "";
			// column type 7 is alphanumeric
			if (tableInfo.getColumnType(tableInfo.getColumnIndex(field)) == 7) {
				quote = "\"";
			}
			// Query text stored with the result, e.g. field NAME, operator = and value Paris on an
			// alphanumeric column of layer Towns give: select * from Towns where NAME = "Paris".
			String query = "select * from " + li.getName() + " where " + field
					+ " " + _operator + " " + quote + value + quote;

			AddSelection addSelection = new AddSelection();
			// The previous selection theme is removed before any new result is added, even when
			// nothing matches.
			addSelection.removeOldSelectionTheme(mapWrapper);

			resultsetSize = mapJSelection.size();
			// A non-empty name saves the result as a separate layer and appends into plus the name
			// to the query; otherwise matches are shown as a theme on the searched layer.
			if (selectionName != null && !selectionName.equalsIgnoreCase("")) {
				query = query + " into " + selectionName;
				if (resultsetSize > 0) {
					int newId = addSelection.addSelectionAsLayer(
							mapJSelection, mapWrapper, selectionName, layerID, getColumnsNames());
					TableLayer selectionLayer = (TableLayer) mapWrapper
							.getWorkspace().getGeoset().findLayerByID(newId);
					SelectionTable selectionTable = (SelectionTable) mapWrapper
							.getWorkspace().getTable(selectionLayer.getName());
					selectionTable.setQuery(query);
					// From here on getLayerID returns the new layer rather than the searched one.
					layerID = newId + "";
				}
			} else {
				assert count==mapJSelection.getPrimaryKeys().length;
				if (resultsetSize > 0) {
					// affichage de l'ajout de selection dans le geoset, le
					// label et la requete conditionelle
					int newId = addSelection.addSelectionAsTheme(
							mapJSelection, layerID, mapWrapper);
					SelectionTheme selectionTheme = (SelectionTheme) mapWrapper
							.getWorkspace().getGeoset().findLayerByID(newId);
					selectionTheme.setQuery(query);
				}
				assert count==mapJSelection.getPrimaryKeys().length;
			}
			mapWrapper.incModifCount();
		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				// fs is still null when the failure came before searchAll; the exception that
				// follows is also caught and logged.
				fs.dispose();
			} catch (Exception ex) {
				log.error(ex);
			}
		}
		if (!isReadyToCallExecute()) {
			throw new RemoteException("SearchCommand is not ready to execute");
		}
	}

	/**
	 * Always reports ready; no field is checked.
	 */
	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getLayerID() {
		return layerID;
	}

	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}

	public int getResultsetSize() {
		return resultsetSize;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public void setOperator(String _operator) {
		this._operator = _operator;
	}

	public void setSelection(String selectionName) {
		this.selectionName = selectionName;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Puts the current criteria at the front as a four-string entry (field, operator, value,
	 * selection name, with nulls as empty text) and, unless all four are empty, a blank entry in
	 * front of that; a null history starts empty, and every element must be a String array of at
	 * least four items.
	 */
	public Vector updateHistory(Vector history) {	

		String[] template = new String[4];
		String[] empty = new String[4];

		if (history == null) {
			history = new Vector();
		}

		template[0] = field == null ? "" : field;
		template[1] = _operator == null ? "" : _operator;
		template[2] = value == null ? "" : value;
		template[3] = selectionName == null ? "" : selectionName;

		history.add(0, template);

		if (template[0].equalsIgnoreCase("")
				&& template[1].equalsIgnoreCase("")
				&& template[2].equalsIgnoreCase("")
				&& template[3].equalsIgnoreCase("")) {
		} else {
			empty[0] = "";
			empty[1] = "";
			empty[2] = "";
			empty[3] = "";
			history.add(0, empty);
		}

		// to ommit the double history vector
		Vector killDouble = new Vector();
		String single = "yes";
		for (int y = 0; y < history.size() && killDouble.size() != 6; y++) {
			single = "yes";
			String string1 = ((String[]) history.elementAt(y))[0]
					+ ((String[]) history.elementAt(y))[1]
					+ ((String[]) history.elementAt(y))[2]
					+ ((String[]) history.elementAt(y))[3];
			for (int t = 0; t < killDouble.size(); t++) {
				String string2 = ((String[]) killDouble.elementAt(t))[0]
						+ ((String[]) killDouble.elementAt(t))[1]
						+ ((String[]) killDouble.elementAt(t))[2]
						+ ((String[]) killDouble.elementAt(t))[3];
				if (string1.equalsIgnoreCase(string2)) {
					single = "no";
					break;
				}
			}
			if (single.equalsIgnoreCase("yes")) {
				killDouble.add(history.elementAt(y));
			}
		}
		return killDouble;
	}
}
