/*
 * Recolours part of a thematic layer from a click on a colour picker. Callers set the theme, range
 * index and click coordinates, and optionally the card, object type and inflect flag, before
 * execute. Execute then branches on the kind of theme. Ranged themes recolour one class or regrade
 * the whole ramp. Individual-value themes recolour one legend element. Graduated-symbol themes
 * recolour either the main symbol or the inflection symbol.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangeElementVisualDescriptionBuilder;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.servlets.Command;
import com.zalberio.dp.Geometry;

public class SetClassColorCommand implements Command {
	private int rangeID = -1;
	private ThemeLayer theme = null;
	private int mouseClickX = 0, mouseClickY = 0;
	private String card =  "ColorCard";
	private String objectType = null;
	// 1 = point, 2 = line, 3 = line or region
	private int geometryType = Geometry.TYPE_REGION;
	private boolean inflect = false;
/**
 * @throws Exception
 * @see com.obbelio.servlets.Command#execute()
 */
public void execute() throws Exception {
	if (theme instanceof RangedTheme) {

		RangedTheme ranged = (RangedTheme) theme;
		RangesSet ranges = ranged.getRanges();
		RangeElement[] RE = ranges.getRangeElements();


		// firstActiveRE becomes the first index that has features, or stays 0 if none do.
		// lastActiveRE is overwritten on every pass, so it ends at RE.length - 1 whatever the
		// counts. For counts [0,3,0,5,0], first is 1 and last is 4.
		int lastActiveRE = RE.length - 1, firstActiveRE = 0;
		boolean flag = true;
		for (int i = 0; i < RE.length; i++) {
			if (RE[i].getNbrFeature() > 0 && flag) {
				firstActiveRE = i;
				flag = false;
			}
			lastActiveRE = i;
		}

		RangeElementVisualDescriptionBuilder revb = new RangeElementVisualDescriptionBuilder();
		
		if (card.equalsIgnoreCase("ColorCard")) {
			// An inner class takes the clicked colour alone. Clicking either end rebuilds the ramp
			// across all elements, with the clicked colour at that end and the other end's current
			// colour kept.
			if (rangeID != firstActiveRE
				&& rangeID != lastActiveRE){

				ColorCard cc = new ColorCard();
				int color = cc.getColor(mouseClickX, mouseClickY);

				revb.updateVisualDescriptionColor(RE[rangeID], color);
			} else {
				ColorCard cc = new ColorCard();
				int colorClick = cc.getColor(mouseClickX, mouseClickY);
				// For points, both ends get the clicked colour, so every class ends up with the
				// same colour.
				if (geometryType == Geometry.TYPE_POINT) {
					revb.updateVisualDescription(RE, colorClick, colorClick);
				} else if (rangeID == firstActiveRE) {
					revb.updateVisualDescription(
						RE,
						colorClick,
						RE[lastActiveRE].getVisualDescription().getColor());
				} else {
					revb.updateVisualDescription(
						RE,
						RE[firstActiveRE].getVisualDescription().getColor(),
						colorClick);
				}

			}
		} else {

			// Any card other than ColorCard is read only along x, and it yields a start and end
			// colour pair for the whole ramp.
			FamillyColorCard fcc = new FamillyColorCard();
			int[] colors = fcc.getFamillyColor(mouseClickX);
			revb.updateVisualDescription(RE, colors[0], colors[1]);
		}
	} else if (theme instanceof IndividualValue) {
		IndividualValue iValue = (IndividualValue) theme;
		LegendElement[] LE =
			iValue.getLegend().getLegendElements();
		// rangeID indexes the legend elements directly, as it does RE above; a value outside the
		// array throws ArrayIndexOutOfBoundsException.
		VisualDescription vd = LE[rangeID].getVisualDescription();
		putColorInVisualDescription(vd);
	} else if (theme instanceof GradSymbol){
		if(inflect){
			GradSymbol grad = (GradSymbol) theme;
			Symbol symbol = grad.getInflectVisualDescription().getSymbol();
			ColorCard cc = new ColorCard();
			int color = cc.getColor(mouseClickX, mouseClickY);
			symbol.setColor(color);
			// The recoloured inflection symbol is written back through setInflectSymbol. The
			// non-inflect branch only changes the symbol object returned by the visual
			// description.
			grad.setInflectSymbol(symbol);
		} else {
			GradSymbol grad = (GradSymbol) theme;
			Symbol symbol = grad.getVisualDescription().getSymbol();
			ColorCard cc = new ColorCard();
			int color = cc.getColor(mouseClickX, mouseClickY);
			symbol.setColor(color);
		}
	}
}
/**
 * @see com.obbelio.servlets.Command#isReadyToCallExecute()
 */
public boolean isReadyToCallExecute() {
	// rangeID must have been moved off its -1 default even for GradSymbol themes, which never read
	// it.
	if (rangeID != -1 && theme != null) {
		return true;
	}
	return false;
}

/**
 * @see com.obbelio.servlets.Command#reset()
 */
public void reset() {
}
	private void putColorInVisualDescription(VisualDescription vd) {
		ColorCard cc = new ColorCard();
		int color = cc.getColor(mouseClickX, mouseClickY);
		vd.setColor(color);
	}
	public void setRangeID(int ID) {
		rangeID = ID;
	}

	public void setCard(String card) {
		this.card = card;
	}
	public void setTheme(ThemeLayer theme) {
		this.theme = theme;
	}
	public ThemeLayer getTheme(){
		return theme;
	}
	public void setMouseClickX(int x) {
		mouseClickX = x;
	}

	public void setMouseClickY(int y) {
		mouseClickY = y;
	}
	
	public void setObjectType(String objectType) {
		this.objectType = objectType;
		// Null and unrecognised values both fall back to region; "point" and "line" are matched
		// without regard to case.
		if (objectType == null) {
			geometryType = Geometry.TYPE_REGION;
		} else if (objectType.equalsIgnoreCase("point")) {
			geometryType = Geometry.TYPE_POINT;
		} else if (objectType.equalsIgnoreCase("line")) {
			geometryType = Geometry.TYPE_LINE;
		} else {
			geometryType = Geometry.TYPE_REGION;
		}
	}
	public void setInflect(boolean inflect){
		this.inflect = inflect;
	}
}//SetClassColorCommand
