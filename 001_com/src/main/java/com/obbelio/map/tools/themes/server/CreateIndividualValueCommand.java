/*
 * Reads one column of a map layer and turns each distinct value into a legend element with its own
 * color and style, building an individual value theme. The caller sets the map wrapper, layer ID
 * and field name, and optionally the color type and no-zero flag, then calls execute and reads the
 * result with getIndividualValue. execute scans every feature, keeping each value in a list and
 * the distinct ones in a sorted set. It chooses the styles from the geometry type of the features,
 * then counts how many features match each legend value.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.loader.IndividualValueBuilder;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds an individual value theme from the distinct values of a layer column.
 */

public class CreateIndividualValueCommand implements Command {
	private static final Log log = LogFactory
			.getLog(CreateIndividualValueCommand.class);

	public CreateIndividualValueCommand() {
	}

	/**
	 * Query options passed to searchAll, built once and shared by every instance of the command.
	 */
	static final QueryParams QUERYPARAMS = new QueryParams(true,
			false,
			false,
			false,
			false,
			SearchType.mbr);

	private MapWrapper mapWrapper = null;
	private String layerID = null;
	/**
	 * Filled in by execute and returned by getIndividualValue; a second execute on the same
	 * command writes into this same object.
	 */
	private IndividualValue individualValue = new IndividualValue();
	private FeatureLayer layer = null;
	private String title = null;
	private String fieldName = null;
	private boolean noZero = false;
	private FeatureSet featureSet = null;
	/** The theme column's value of each feature read, counted into the legend elements. */
	private Vector values = new Vector();
	/**
	 * Distinct values are ordered numerically when both parse as doubles, otherwise by locale
	 * collation of their strings; e.g. "9" sorts before "10", while "a" against "10" falls back to
	 * text order. Values comparing as 0 count as one element, so "1" and "1.0" share a single
	 * entry.
	 */
	private TreeSet tree = new TreeSet(new Comparator() {
		// Ordonne les valeurs distinctes
		public int compare(Object o1, Object o2) {
			try {
				double n1 = Double.parseDouble(o1.toString());
				double n2 = Double.parseDouble(o2.toString());
				if (n1 < n2)
					return -1;
				if (n1 == n2)
					return 0;
				if (n1 > n2)
					return 1;
			} catch (NumberFormatException e) {
				return Collator.getInstance().compare(o1.toString(),
						o2.toString());
			}
			return 0;
		}

		public boolean equals(Object obj) {
			return false;
		}
	});

	private String mapInstanceKey = null;
	private String colorType = "GENERAL";// DARK, LIGHT, GENERAL
	/**
	 * Upper bound on the number of distinct values; execute throws
	 * IndividualValueTooManyElementException when the set is larger.
	 */
	private int MAX_ELEMENT = 594;

	/**
	 * Needs layerID to name a FeatureLayer in the MapJ layers and fieldName to name one of its
	 * columns.
	 */
	public void execute() throws Exception {
		int geometryType = 0;
		int columnType = 0;
		int index = 0;

		MapJ mapJ = mapWrapper.getMapJ();
		layer = (FeatureLayer) mapJ.getLayers().get(layerID);

		// Define the fields used to build the theme
		Vector tempVector = new Vector();
		tempVector.addElement(fieldName);

		/*
		 * Generate the theme
		 */
		try {
			// Only the theme column is requested; the finally block disposes the feature set even
			// when reading fails.
			featureSet = layer.searchAll(tempVector, QUERYPARAMS);

			// Find the type of this column
			index = featureSet.getTableInfo().getColumnIndex(fieldName);
			columnType = featureSet.getTableInfo().getColumnType(index);

			Attribute attribute = null;
			Feature feature = featureSet.getNextFeature();
			// Features without a geometry are skipped entirely, so they get no legend entry and
			// are not counted. geometryType is overwritten on each feature, so the last feature
			// with a geometry decides the style; if there is none it stays 0 and no style branch
			// matches.
			while (feature != null) {
				if (feature.getGeometry() != null) {
					attribute = feature.getAttribute(index);
					values.addElement(attribute.get());
					// contains uses the set's comparator, so a value numerically equal to one
					// already stored is not added again.
					if (!tree.contains(attribute.get()))
						tree.add(attribute.get());

					geometryType = feature.getGeometry().getType();
				}

				feature = featureSet.getNextFeature();
			}
		} finally {
			if (featureSet != null) {
				featureSet.dispose();
			}
		}

		// Create and define the resulting theme object
		setDefaultVisualDescription(individualValue, geometryType);
		individualValue.setNoZero(noZero);
		Legend legend = new Legend();
		ColorFactory cf = new ColorFactory();

		// Create VisualDescriptor
		int nbrElement = tree.size(); // Nombre de valeurs differentes contenues
										// dans le champs s?lectionn?
		if (nbrElement > MAX_ELEMENT)
			throw new IndividualValueTooManyElementException(
					"too.much.iValue.elements");
		int[] colors = null;
		// The color type is compared case-insensitively; any value other than DARK or LIGHT uses
		// the general palette.
		if (colorType.equalsIgnoreCase("DARK"))
			colors = cf.createDarkColorArray(nbrElement);
		else if (colorType.equalsIgnoreCase("LIGHT"))
			colors = cf.createLightColorArray(nbrElement);
		else
			colors = cf.createGeneralColorArray(nbrElement);

		// element advances only for emitted elements, so a skipped empty value does not use up a
		// color.
		int element = 0;
		Iterator iterator = tree.iterator();
		// The default style is added first, so it is always the first legend element.
		legend.addLegendElement(new LegendElement("default", individualValue
				.getDefautVisualDescription()));
		while (iterator.hasNext()) {
			Object name = iterator.next();
			if (individualValue.getNoZero()
					&& (name == null || name.toString().equals("")))
				continue;
			VisualDescription visualDesc = createVisualDescription(
					geometryType, colors[element]);
			LegendElement LE = new LegendElement(name, visualDesc);
			LE.setDisplay(true);
			// Each stored value is matched with the set's comparator, so counts follow the same
			// equality as the distinct values; for example values 2, 2.0 and 3 give the element
			// "2" a count of 2.
			for (Object value : values)
				if (tree.comparator().compare(value, name) == 0)
					LE.counting();
			legend.addLegendElement(LE);
			element++;

		} // fin déclaration légende

		// Create the Legend object
		legend.setCount(false);
		legend.setAscending(true);

		// Set the theme object properties
		individualValue.setThemeColumn(fieldName);
		// The parent is looked up in the workspace geoset by the same layerID used for the MapJ
		// layer.
		individualValue.setParent(getParent());
		// BUILD THE LEGEND TITLE
		legend.setTitle(IndividualValueBuilder.getLegendName(individualValue,
				(Locale) mapWrapper.getAttribute("preferredLocale"),
				mapWrapper.getWorkspace()));
		legend.setSubtitle("");
		setLegendObject(legend, geometryType);
		individualValue.setLegend(legend);
		individualValue.setEditable(true);
		individualValue.setLegend(legend);
		individualValue.setVisible(true);
	}

	/**
	 * Returns a Number when the default locale's NumberFormat can parse name, otherwise the string
	 * itself; columnType is not consulted.
	 */
	private Object buildObject(String name, int columnType) {
		Object obj = name;
		try {
			obj = NumberFormat.getInstance().parse(name);
		} catch (Exception e) {
		}
		return obj;
	}

	private LayerInterface getParent() {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		return geoset.findLayerByID(layerID);
	}

	// geometry types: 3 = polygon, 2 = polyline, 1 = point
	private VisualDescription createVisualDescription(int geometryType,
			int color) {
		Brush brush = null;
		Pen pen = null;
		Line line = null;
		Symbol symbol = null;

		if (geometryType == Geometry.TYPE_REGION) {
			brush = createBrush(color);
			pen = createPen();
			line = null;
			symbol = null;
		} else if (geometryType == Geometry.TYPE_LINE) {
			brush = null;
			pen = null;
			line = createLine(color);
			symbol = null;
		} else if (geometryType == Geometry.TYPE_POINT) {
			brush = null;
			pen = null;
			line = null;
			symbol = createSymbol(color);
		}

		return new VisualDescription(brush, line, pen, symbol);
	}

	/**
	 * Uses the library's default styles; if one of them throws, the error is logged and the
	 * description is still set, with the parts not yet assigned left null.
	 */
	private void setDefaultVisualDescription(IndividualValue individualValue,
			int geometryType) {
		Brush brush = null;
		Pen pen = null;
		Line line = null;
		Symbol symbol = null;
		try {
			if (geometryType == Geometry.TYPE_REGION) {
				brush = Brush.getDefaultBrush();
				pen = Pen.getDefaultPen();
				line = null;
				symbol = null;
			} else if (geometryType == Geometry.TYPE_LINE) {
				brush = null;
				pen = null;
				line = Line.getDefaultLine();
				symbol = null;
			} else if (geometryType == Geometry.TYPE_POINT) {
				brush = null;
				pen = null;
				line = null;
				symbol = Symbol.getDefaultSymbol();
			}
		} catch (Exception e) {
			log.error(e);
		}

		individualValue.setDefautVisualDescription(new VisualDescription(brush,
				line, pen, symbol));
	}

	/**
	 * Turns on only the legend part matching the geometry; for any other type the legend flags are
	 * left untouched.
	 */
	private void setLegendObject(Legend legend, int geometryType) {
		if (geometryType == Geometry.TYPE_REGION) {
			legend.setShades(true);
			legend.setLines(false);
			legend.setSymbols(false);
		} else if (geometryType == Geometry.TYPE_LINE) {
			legend.setShades(false);
			legend.setLines(true);
			legend.setSymbols(false);
		} else if (geometryType == Geometry.TYPE_POINT) {
			legend.setShades(false);
			legend.setLines(false);
			legend.setSymbols(true);
		}
	}

	private Brush createBrush(int color_i) {
		int pattern = 2;
		int backgoundColor = 16777215;
		int foregroundColor = color_i;
		return new Brush(pattern, foregroundColor, backgoundColor);
	}

	private Pen createPen() {
		int thickness = 1;
		int pattern = 2;
		int color = 0;
		return new Pen(thickness, pattern, color);
	}

	private Line createLine(int color_i) {
		int thickness = 1;
		int pattern = 2;
		int color = color_i;
		return new Line(thickness, pattern, color);
	}

	private Symbol createSymbol(int color_i) {
		int shape = 34;
		int color = color_i;
		int size = 12;
		return new Symbol(shape, color, size);
	}

	/**
	 * layer is assigned only in execute, so call this afterwards.
	 */
	public String getLayerName() {
		return layer.getName();
	}

	/**
	 * Checks only the map wrapper and layer ID; fieldName is not checked here, although execute
	 * uses it.
	 */
	public boolean isReadyToCallExecute() {
		if (mapWrapper == null || layerID == null) {
			return false;
		}
		return true;
	}

	public void reset() { // no reset
	}

	// APIs

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}

	public String getLayerID() {
		return layerID;
	}

	public IndividualValue getIndividualValue() {
		return individualValue;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}

	public String getMapInstanceKey() {
		return mapInstanceKey;
	}

	// DARK, LIGHT, GENERAL

	public void setColorType(String type) {
		colorType = type;
	}

	public String getColorType() {
		return colorType;
	}

	/**
	 * Copied into the theme by execute, where it makes null or empty values drop out of the
	 * legend.
	 */
	public void setNoZero(boolean noZero) {
		this.noZero = noZero;
	}

}
