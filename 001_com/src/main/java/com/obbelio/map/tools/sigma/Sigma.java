package com.obbelio.map.tools.sigma;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.ws.util.WSUtil;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sums the visible numeric columns over the selected features of the first layer with a selection,
 * for display by the sigma tool.
 */
public class Sigma {
	
	private String tableName;

	private List<String> fieldNames = new ArrayList<String>();

	private List<Double> sums = new ArrayList<Double>();

	private int records = 0;
	private String mapInstanceKey;
	private MapWrapper mapWrapper;
	private FeatureLayer fLayer;
	private boolean containsNumericField = false;
	private String layerID;

	private static final Log log = LogFactory.getLog(Sigma.class);

	public String getLayerID() {
		return layerID;
	}

	public Sigma(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	/**
	 * Returns -1 when no layer has a selection, -2 when the sigma tool is hidden for that layer,
	 * otherwise 0. Field names, sums and the record count are never cleared, so a second call on
	 * the same instance appends to them.
	 */
	public int extractStats() throws Exception {
		mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		// find the first layer with a selection
		fLayer = WSUtil.getCurrentLayerWithSelection(mapWrapper);

		if (fLayer == null) {
			// There is no layer with a selection
			// No action
			return -1;
		}
		final int layerId = WSUtil.getCurrentLayerIdWithSelection(mapWrapper);

		if (!ToolConfig.isVisible(layerId, SigmaMapToolInfo.class,
				mapWrapper.getWorkspace())) {
			// The layer is not visible. No action.
			return -2;
		}

		if (fLayer != null) {
			// have a layer with a selection
			FeatureSet featureSet = null;

			try {
				featureSet = getFeatureSet(fLayer);
				TableInfo tableInfo = featureSet.getTableInfo();
				setTableName(mapWrapper.getWorkspace().getGeoset()
						.findLayerByID(fLayer.getName()).getName());
				layerID = fLayer.getName();
				
				// compose the fieldNames and sums
				for (int i = 0; i < tableInfo.getColumnCount(); i++) {
					// A column is summed only if ToolConfig shows it for this tool, it has a
					// numeric type, and it is not mapinfo_id.
					if (ToolConfig.isVisible(tableInfo.getColumnName(i),
							layerId, SigmaMapToolInfo.class,
							mapWrapper.getWorkspace())) {
						String columnName = tableInfo.getColumnName(i);
						if (isNumericColumn(tableInfo.getColumnType(i))
								&& !isMiIdColumn(columnName)) {
							containsNumericField = true;
							getFieldNames().add(columnName);
							// sums is kept parallel to fieldNames, so index i of one matches index
							// i of the other.
							getSums().add(0.0);
						}
					}
				}

				// sort the fieldNames
				Collections.sort(fieldNames, new Comparator<String>() {
					// sort follow ToolConfig order
					public int compare(String o1, String o2) {
						// Reordering only fieldNames is harmless because every sum is still 0.0
						// here. The sort must stay before the summing loop.
						return ToolConfig.getOrder(o1, layerId,
								mapWrapper.getWorkspace()).intValue()
								- ToolConfig.getOrder(o2, layerId,
										mapWrapper.getWorkspace()).intValue();
					}

				});

				// enumerate the selected features and calculate the sums
				

				for (Feature feature = featureSet.getNextFeature(); feature != null; feature = featureSet
						.getNextFeature()) {
					
					for (int i=0;i<getFieldNames().size();i++) {
						// Columns are looked up by name because the sort has broken the link
						// between list position and table column index.
						Attribute attribute = feature.getAttribute(tableInfo.getColumnIndex(getFieldNames().get(i)));
						getSums().set(i, getSums().get(i)+attribute.getDouble());
					}	
					// This count is the divisor used by getAverage.
					setRecords(getRecords() + 1);
				}

			} finally {
				if (featureSet != null) {
					// The feature set is disposed even when summing throws.
					featureSet.dispose();
				}
			}
		}

		return 0;
	}

	/**
	 * Get a FeatureSet from a layer for the given primary keys of its
	 * Selection.
	 * 
	 * @param parentLayer
	 *            The layer the geographic information will be obtained from.
	 * @return A FeatureSet for the corresponding primary keys.
	 */
	
	private FeatureSet getFeatureSet(FeatureLayer parentLayer) throws Exception
			{
		// Searches the layer for features whose primary-key columns equal the selected keys, with
		// one tuple per key and every column returned. Returns null when nothing is selected or
		// the selection has no keys.
		Selection selection = getSelection(parentLayer);
		if (selection.size() == 0) {
			// No selection returns a null FeatureSet
			return null;
		}

		PrimaryKey[] keys = selection.getPrimaryKeys();
		if (keys.length == 0) {
			// No keys seems likely to be an exceptional case.
			return null;
		}

		TableInfo tableInfo = parentLayer.getTableInfo();

		// Get the name(s) of the primary key(s).
		ArrayList attNames = new ArrayList();
		ArrayList attOperators = new ArrayList();
		int[] keysIndex = tableInfo.getPrimaryKeyInfo();
		for (int i = 0; i < keysIndex.length; i++) {
			// eg {MI_KEY} = 24435
			attNames.add(tableInfo.getColumnName(keysIndex[i]));
			attOperators.add(AttOperator.eq);
		}

		// Transform the primary key(s) into an AttTuple object list.
		List attTuples = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			// eg {MI_KEY}[0] = 115135 .....
			AttTuple tuple = new AttTuple();
			for (int j = 0; j < keys[i].getAttributeCount(); j++) {
				tuple.add(keys[i].getAttribute(j));
			}
			attTuples.add(tuple);
		}

		
		// Retrieve a "selection" feature set with all of the fields selected.
		String[] tableColumnName = new String[tableInfo.getColumnCount()];
		for (int i = 0; i < tableInfo.getColumnCount(); i++) {
			tableColumnName[i] = tableInfo.getColumnName(i);
			log.debug("tableColumnName: " + tableInfo.getColumnName(i));
		}

		return parentLayer.searchByAttributes(Arrays
				.asList(tableColumnName), attNames, attOperators, attTuples,
				QueryParams.EMPTY_PARAMS);
	}

	private Selection getSelection(FeatureLayer parentLayer) throws Exception {
		ThemeList themeList = parentLayer.getThemeList();

		Theme t;

		Selection selection = null;

		// If several selection themes exist, the last one wins. The result is null when there is
		// none.
		for (int j = 0; j < themeList.size(); j++) {
			t = themeList.elementAt(j);
			if (t instanceof SelectionTheme) {
				SelectionTheme selectionTheme = (SelectionTheme) t;
				selection = selectionTheme.getSelection();
			}
		}
		return selection;
	}
	
	// numeric attribute type codes
	private boolean isNumericColumn(int columnType) {
		// Only these column type codes count as numeric. Columns of any other type are never
		// summed.
		return columnType == 9
				|| columnType == 6
				|| columnType == 5
				|| columnType == 4
				|| columnType == 3;
	}

	private boolean isMiIdColumn(String columnName) {
		// The match ignores case, so MAPINFO_ID is excluded too.
		return columnName.equalsIgnoreCase("mapinfo_id");
	}
	public BigDecimal getAverage(int index) {
		// Mean over the counted records, rounded half-even to two places with trailing zeros
		// stripped: 10 over 4 gives 2.5, and 7 over 3 gives 2.33.
		if (getRecords() == 0) {
			return BigDecimal.ZERO;
		}
		return plain(new BigDecimal(getSums().get(index)/getRecords()).setScale(2,RoundingMode.HALF_EVEN).stripTrailingZeros());
	}

	private static BigDecimal plain(BigDecimal value) {
		return value.scale() < 0 ? value.setScale(0) : value;
	}
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public List<Double> getSums() {
		return sums;
	}

	public BigDecimal getSum(int index) {
		// Rounded half-even to one place, then trailing zeros are stripped: 12.25 gives 12.2, and
		// 3.0 gives 3.
		return plain(new BigDecimal(getSums().get(index)).setScale(1,RoundingMode.HALF_EVEN).stripTrailingZeros());
	}

	public int getRecords() {
		return records;
	}

	public void setRecords(int records) {
		this.records = records;
	}
	public boolean isContainsNumericField() {
		
		return containsNumericField;
		
	}
	
	public String getTableAlias() {
		String tableAlias = null;
		// Valid only after extractStats has found a layer, because mapWrapper and fLayer are set
		// there.
		LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(fLayer.getName()); 
		// li=null implies an invalid layer
		if (li!=null) {
			Table table = mapWrapper.getWorkspace().getTable(li.getName());
			if (ToolConfig.getAlias(li.getLayerID(), mapWrapper.getWorkspace()) != null) {
				// if there is alias, use it first
				tableAlias = ToolConfig.getAlias(li.getLayerID(), mapWrapper.getWorkspace());
			} else {
				// If not, use the Citation
				tableAlias = table.getMetadata().get(
						"\\Identification\\Citation\\Citation Information\\Title");
			}	
		}
		
		
		// If still empty, fall back to the table name
		return StringUtils.isEmpty(tableAlias) ? tableName
				: tableAlias;
	}
	
}
