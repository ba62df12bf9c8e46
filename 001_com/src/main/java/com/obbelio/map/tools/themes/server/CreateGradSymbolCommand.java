/*
 * Builds a graduated-symbol theme on one column of a feature layer. execute looks up the layer,
 * gives the theme a seven-entry legend, and sets its reference value and maximum size, either from
 * the column's statistics or from caller-given values. It then sets the parent, column and size
 * mode, attaches the symbols, and finishes the legend with display flags and a localized title.
 * Callers must set mapWrapper, layerID and fieldName first. The string setters parse their text,
 * so malformed numbers throw NumberFormatException.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.loader.GradSymbolBuilder;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.obbelio.stats.ColumnStatisticsImpl;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.Locale;
import java.util.Vector;

/**
 * Creates a graduated symbol theme.
 */
public class CreateGradSymbolCommand implements Command {
	private MapWrapper mapWrapper = null;
	private String layerID = null;
	private String mapInstanceKey = null;
	private String fieldName = null;
	private GradSymbol gradSymbol = new GradSymbol();
	private FeatureLayer layer = null;
	private String title = null;
	private boolean inflect = false;
	/**
	 * When true, buildValues replaces valeurMax with a value computed from the layer's data.
	 */
	private boolean default_Grad = true;
	private float valeurMin = 0;
	private float valeurMax = 61;
	private int tailleSymbolMin = 0;
	private int tailleSymbolMax = 36;
	private static final String SQRT = "SQRT";
	private static final String CONST = "CONST";
	private static final String LOG = "LOG";
	/**
	 * Always one of the three constants above; it is passed to setVarySizeBy.
	 */
	private String varySize = SQRT;
	private String overrideName = null;
	private boolean ascending = false;

	public void execute() throws Exception {
		String name = null;
		MapJ mapJ = mapWrapper.getMapJ();
		layer = (FeatureLayer)mapJ.getLayers().get(layerID);
		Legend legend = new Legend();
		gradSymbol.setLegend(legend);
		buildValues(layer);
		// The second flag is true for entries 4 to 6, and for entries 0 to 3 only when inflect is
		// set; the third flag is true for entry 0 only. With inflect false, the entries run false,
		// false, false, false, true, true, true.
		int maxLegend = 7;
		int start = 4;
		for (int i=0;i<maxLegend;i++) {
			legend.addLegendElement(new LegendElement(overrideName, ((i<start) && inflect) || (i>=start), i==0));
		}
		gradSymbol.setParent(getParent());
		gradSymbol.setEditable(true);
		gradSymbol.setVisible(true);
		gradSymbol.setThemeColumn(fieldName);
		gradSymbol.setVarySizeBy(varySize);
		buildSymbols();			
		// Re-reads the legend the theme holds and sets it to show symbols only, with no counts,
		// shades or lines.
		legend = gradSymbol.getLegend();
		legend.setCount(false);
		legend.setAscending(ascending);
		legend.setShades(false);
		legend.setLines(false);
		legend.setSymbols(true);
		
		// apply an i18n version of the title
		legend.setTitle(GradSymbolBuilder.getLegendName(gradSymbol, (Locale)mapWrapper.getAttribute("preferredLocale"), mapWrapper.getWorkspace()));
		legend.setSubtitle("");
		gradSymbol.setLegend(legend);	
	}

	public boolean isReadyToCallExecute() {
		if (mapWrapper != null && layerID != null && fieldName != null) {
			return true;
		} else {
			return false;
		}
	}

	public void reset() {
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}
	
	/**
	 * @param layerID The layerID to set.
	 */
	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}
	
	/**
	 * @return Returns the layerID.
	 */
	public String getLayerID() {
		return layerID;
	}
	
	/**
	 * @param mapInstanceKey The mapInstanceKey to set.
	 */
	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}
	
	/**
	 * @return Returns the mapInstanceKey.
	 */
	public String getMapInstanceKey() {
		return mapInstanceKey;
	}
	
	/**
	 * @return Returns the gradSymbol.
	 */
	public GradSymbol getGradSymbol() {
		return gradSymbol;
	}
	
	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * @param fieldName The fieldName to set.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	/**
	 * @return Returns the fieldName.
	 */
	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * @param bool The inflect to set.
	 */
	public void setInflect(boolean bool) {
		this.inflect = bool;
	}
	
	/**
	 * @return Returns the inflect.
	 */
	public boolean isInflect() {
		return inflect;
	}
	
	/**
	 * @param varySize
	 */
	public void setVarySize(String varySize) {
		// The stored value is the canonical constant, so "log" becomes LOG; an unrecognized string
		// leaves the previous mode unchanged.
		if(varySize.equalsIgnoreCase(SQRT)){
			this.varySize = SQRT;
		}else if(varySize.equalsIgnoreCase(CONST)){
			this.varySize = CONST;
		}else if(varySize.equalsIgnoreCase(LOG)){
			this.varySize = LOG;
		}
	}
	
	/**
	 * @return Returns the varySize.
	 */
	public String getVarySize() {
		return varySize;
	}
	
	/**
	 * @param bool
	 */
	public void setDefault_Grad(String bool) {
		// Only "true" or "false", in any case, change the flag; any other text leaves it as it
		// was.
		if(bool.equalsIgnoreCase("false")) {
			this.default_Grad=false;
		}else if(bool.equalsIgnoreCase("true")) {
			this.default_Grad=true;
		}
	}

	private LayerInterface getParent() {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		return geoset.findLayerByID(layerID);
	}
	
	/**
	 * @param max
	 */
	public void setValeurMax(String max) {
		// This only matters when default_Grad is false, because otherwise buildValues overwrites
		// it.
		this.valeurMax = Float.parseFloat(max);
	}
	
	/**
	 * @param symbolMin
	 */
	public void setTailleSymbolMin(String symbolMin) {
		this.tailleSymbolMin = Integer.parseInt(symbolMin);
	}
	
	/**
	 * @param symbolMax
	 */
	public void setTailleSymbolMax(String symbolMax) {
		this.tailleSymbolMax = Integer.parseInt(symbolMax);
	}
	
	/**
	 * @param ascending The ascending to set.
	 */
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	
	/**
	 * @return Returns the ascending.
	 */
	public boolean isAscending() {
		return ascending;
	}
	
	/**
	 * @param layer
	 * @throws Exception
	 */
	private void buildValues(FeatureLayer layer) throws Exception {
		// Fetches every feature with only the theme column and takes the column maximum. If that
		// maximum is negative, the magnitude of the minimum is used instead: for values from -50
		// to -3 the maximum is -3, so valeurMax becomes 50.
		if (default_Grad) {
			Vector tempVector = new Vector();
			tempVector.add(fieldName);
			FeatureSet fs = layer.searchAll(tempVector, new QueryParams(SearchType.mbr, false, false, false, false, false));
			try {
				ColumnStatistics colStats = new ColumnStatisticsImpl(fs, fieldName);
				valeurMax = (float)colStats.getMax().getDouble();
				if (valeurMax<0) {
					valeurMax = Math.abs((float)colStats.getMin().getDouble());
				}
			} finally {
				// Disposes of the feature set even when the statistics throw.
				fs.dispose();
			}
		}
		// The theme is sized so that valeurMax maps to tailleSymbolMax, which defaults to 36.
		gradSymbol.setAtValue(valeurMax);
		gradSymbol.setMaxSize(tailleSymbolMax);
	}

	private  void buildSymbols(){
		Font font;
		font = new Font("MapInfo Cartographic", Font.STYLE_OUTLINE, 0);			
		// Shape 41 in colour 0xFF0000 at size 36. The null casts pick the VisualDescription
		// constructor overload.
		Symbol symbol = new Symbol(41, 0xFF0000,36, font, Font.WOR_OUTLINE);			
		gradSymbol.setVisualDescription(new VisualDescription((com.obbelio.map.om.Brush)null,(com.obbelio.map.om.Line)null,(com.obbelio.map.om.Pen)null, symbol));
		// Only when inflect is set does the theme get a second symbol, with the same shape and
		// size but colour 0x0000FF and a final argument of 16.
		if (inflect) {
			Symbol inflectSymbol = new Symbol(41, 0x0000FF,36, font, 16);
			gradSymbol.setInflectSymbol(inflectSymbol);
			gradSymbol.setInflectVisualDescription(new VisualDescription((com.obbelio.map.om.Brush)null,(com.obbelio.map.om.Line)null,(com.obbelio.map.om.Pen)null, inflectSymbol));
		}
	}

}
