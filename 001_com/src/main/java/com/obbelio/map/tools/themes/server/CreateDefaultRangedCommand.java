/*
 * Builds a ranged theme for one feature layer of the map: execute looks the layer up in the MapJ
 * by layerID, gives the theme a default visual description chosen by geometry type, then sets its
 * parent layer, theme column and noZero flag. Callers set mapWrapper and layerID, and may set
 * fieldName, noZero and geometryType, before execute, then read the result through getRanged. The
 * layer field that execute fills is read by setDefaultVisualDescription, so the lookup must come
 * first.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.GeometryDependent;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.servlets.Command;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

/**
 * Creates the default ranged theme.
 */
public class CreateDefaultRangedCommand implements Command, KBucketer, GeometryDependent {
	private RangedTheme ranged = new RangedTheme();
	private MapWrapper mapWrapper = null;
	private String mapInstanceKey = null;
	private String layerID = null;
	private FeatureLayer layer = null;
	private String action = null;
	private String fieldName = null;
	private FeatureSet featureSet = null;
	private boolean noZero = false;
	
	public void execute() throws Exception {
		MapJ mapJ = mapWrapper.getMapJ();
		// A layer under this ID that is not a FeatureLayer fails this cast with a
		// ClassCastException.
		layer = (FeatureLayer)mapJ.getLayers().get(layerID);
		// Must follow the lookup above, because it reads the layer field that the lookup sets.
		setDefaultVisualDescription(ranged);
		ranged.setEditable(true);
		ranged.setParent(getParent());
		ranged.setVisible(true);
		ranged.setThemeColumn(fieldName);
		ranged.setNoZero(noZero);
	}

	/**
	 * Only mapWrapper and layerID are checked, so fieldName may still be null when execute sets it
	 * as the theme column.
	 */
	public boolean isReadyToCallExecute() {
		if (mapWrapper != null && layerID != null) {
			return true;
		} else {
			return false;
		}
	}

	public void reset() {
	}

	/**
	 * Uses the same layerID as the MapJ lookup, but searches the workspace geoset, which holds the
	 * theme's parent layer.
	 */
	private LayerInterface getParent() {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		return geoset.findLayerByID(layerID);
	}

	/**
	 * Sets the default visual description according to the layer's geometry type
	 * (3 = region, 2 = line, 1 = point).
	 * 
	 * @param ranged
	 * @throws Exception
	 */
	private void setDefaultVisualDescription(RangedTheme ranged) throws Exception {
		// The workspace layer is found by the feature layer's name, and its table is then fetched
		// by the workspace layer's name.
		LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layer.getName());
		Table table = mapWrapper.getWorkspace().getTable(li.getName());
		// The type is derived from the table only while it still holds the sentinel; a value given
		// through setGeometryType skips this step, and the derived value stays in the field for
		// later calls.
		if (geometryType==DEFAULT_GEOMETRY) {
			geometryType = MapJUtil.getGeometryType(table, layer);
		}
		Brush brush = null;
		com.obbelio.map.om.Pen pen = null;
		com.obbelio.map.om.Line line = null;
		com.obbelio.map.om.Symbol symbol = null;
		// Regions get brush and pen, lines get a line style, and points get a symbol; any other
		// type leaves all four null.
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
			// Points get a symbol with shape code 58, size 18, a white colour and the default
			// font.
			int shape = 58;
			int size = 18;
			int color = java.awt.Color.white.getRGB();
			Font defaultFont = Font.getDefaultFont();
			symbol = new Symbol(shape, color, size, defaultFont, 1);
		}
		// The same description object serves as both the default and the in-use description.
		VisualDescription vd = new VisualDescription(brush, line, pen, symbol);
		ranged.setDefaultVisualDescription(vd);
		ranged.setUseVisualDescription(vd);
	}

	/**
	 * @return Returns the fieldName.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * @param fieldName The fieldName to set.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @return Returns the layerID.
	 */
	public String getLayerID() {
		return layerID;
	}

	/**
	 * @param layerID The layerID to set.
	 */
	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}

	/**
	 * @return Returns the mapInstanceKey.
	 */
	public String getMapInstanceKey() {
		return mapInstanceKey;
	}

	/**
	 * @param mapInstanceKey The mapInstanceKey to set.
	 */
	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}
	
	/**
	 * @return Returns the mapWrapper.
	 */
	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	/**
	 * @param mapWrapper The mapWrapper to set.
	 */
	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}
	
	/**
	 * @return Returns the ranged.
	 */
	public RangedTheme getRanged() {
		return ranged;
	}
	
	/**
	 * @param ranged The ranged to set.
	 */
	public void setRanged(RangedTheme ranged) {
		this.ranged = ranged;
	}

	public void setNoZero(boolean noZero) {
		this.noZero = noZero;
	}

	/**
	 * Starts at the sentinel DEFAULT_GEOMETRY from an implemented interface, which marks the type
	 * as not yet known.
	 */
	private int geometryType = DEFAULT_GEOMETRY;
	/**
	 * @return Returns the geometryType.
	 */
	public int getGeometryType() {
		return geometryType;
	}
	/**
	 * @param geometryType The geometryType to set.
	 */
	public void setGeometryType(int geometryType) {
		this.geometryType = geometryType;
	}

}
