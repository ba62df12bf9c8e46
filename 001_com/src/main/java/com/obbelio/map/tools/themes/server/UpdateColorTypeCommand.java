package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.servlets.Command;
import com.zalberio.dp.Geometry;

/**
 * Recolors the legend elements of an individual value theme.
 *
 */
public class UpdateColorTypeCommand implements Command {

	private ThemeLayer theme = null;
	private String colorType = null;
	private int geometryType = -1;
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#execute()
	 */
	public void execute() throws Exception {
		// The cast assumes the theme is an IndividualValue; any other ThemeLayer throws
		// ClassCastException here.
		IndividualValue ind = (IndividualValue)theme;
		LegendElement[] LE = ind.getLegend().getLegendElements();
		int nbrElements = LE.length;
		ColorFactory cf = new ColorFactory();
		// One color per legend element, in legend order, so colors[i] matches LE[i].
		int[] colors = cf.createColorArray(colorType, nbrElements);
		
		for (int i = 0; i < nbrElements; i++) {
			VisualDescription vd = LE[i].getVisualDescription();
			
			// Geometry codes: 1 point recolors the symbol, 2 line the line, 3 region the brush.
			// Any other value, including the default -1, changes nothing.
			if (this.geometryType == Geometry.TYPE_LINE) { // line
				Line line = vd.getLine();
				line.setColor(colors[i]);
			} else if (this.geometryType == Geometry.TYPE_POINT) { // point
				Symbol symbol = vd.getSymbol();
				symbol.setColor(colors[i]);
			} else if (this.geometryType == Geometry.TYPE_REGION) { // region
				Brush brush = vd.getBrush();
				brush.setColor(colors[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#isReadyToCallExecute()
	 */
	public boolean isReadyToCallExecute() {
		// geometryType is not checked here; if it was never set, execute runs but recolors
		// nothing.
		if ((this.theme != null) && (this.colorType != null))
			return true;
		
		return false;	
	}

	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#reset()
	 */
	public void reset() {
		
	}

	/**
	 * @return Returns the colorType.
	 */
	public String getColorType() {
		return colorType;
	}
	/**
	 * @param colorType The colorType to set.
	 */
	public void setColorType(String colorType) {
		this.colorType = colorType;
	}
	/**
	 * @return Returns the theme.
	 */
	public ThemeLayer getTheme() {
		return theme;
	}
	/**
	 * @param theme The theme to set.
	 */
	public void setTheme(ThemeLayer theme) {
		this.theme = theme;
	}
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
