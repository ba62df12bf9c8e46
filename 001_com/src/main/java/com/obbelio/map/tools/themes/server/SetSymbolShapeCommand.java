/*
 * Sets the symbol shape of a theme from a click on a 2-row by 5-column picker grid of 23-pixel
 * cells. getShape turns the click position into a cell and reads the shape code from the shapes
 * table. Ranged themes get the shape on every range and on the default description, individual
 * values on every legend element, and graduated symbols on either the inflection symbol or the
 * main symbol, according to inflect. Only theme is required by isReadyToCallExecute; the click
 * coordinates must be set for a meaningful choice.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.servlets.Command;

public class SetSymbolShapeCommand implements Command {

    private ThemeLayer theme = null;
    private boolean inflect = false;
	/**
	 * Left at -1, the integer divisions in getShape give 0, so an unset click selects the top-left
	 * code.
	 */
	private int mouseClickX = -1, mouseClickY = -1;
    /**
     * Indexed as shapes[row][column] to match the picker grid; the codes are passed to
     * Symbol.setShape unchanged.
     */
    private int   shapes [][] = 
    	{ {33, 39, 41, 58, 52}, 
    	{34, 40, 42, 59, 54} };

    /**
     * Constructor for SetSymbolShapeCommand.
     */
    public SetSymbolShapeCommand() {
        super();
    }//SetSymbolShapeCommand

    //@see com.obbelio.servlets.Command#execute()
    public void execute() throws Exception{
		if (theme instanceof RangedTheme){
			setShape((RangedTheme) theme);	
		} else if (theme instanceof IndividualValue){
			setShape((IndividualValue) theme);		
		} else if (theme instanceof GradSymbol){
			// The edited inflection symbol is written back with setInflectSymbol; the main symbol
			// is changed in place.
			if(inflect){
				GradSymbol grad = (GradSymbol) theme;
				Symbol symbol = grad.getInflectVisualDescription().getSymbol();
				symbol.setShape(getShape());
				grad.setInflectSymbol(symbol);
			} else {
				GradSymbol grad = (GradSymbol) theme;
				Symbol symbol = grad.getVisualDescription().getSymbol();
				symbol.setShape(getShape());
			}
		}		
	}

    //@see com.obbelio.servlets.Command#isReadyToCallExecute()
    public boolean isReadyToCallExecute(){
        if (theme != null){
            return true;
        }
        return false;
    }//isReadyToCallExecute

    //@see com.obbelio.servlets.Command#reset()
    public void reset(){
    }//reset

    public void setTheme(ThemeLayer theme){
        this.theme = theme;
    }//setTheme

    public void setMouseClickX(int x) {
        mouseClickX = x;
    }//setMouseClickX

    public void setMouseClickY(int y) {
        mouseClickY = y;
    }//setMouseClickY

	/**
	 * Every range gets the same shape, and the default description is updated too, so all features
	 * of the theme share it.
	 */
	private void setShape(RangedTheme ranged) { 
		RangeElement[] range = ranged.getRanges().getRangeElements();
		int shape = getShape();
		for (int i = 0; i < range.length; i++) { 
			VisualDescription vd 
				= range[i].getVisualDescription();
			Symbol symbol = vd.getSymbol();
			symbol.setShape(shape);
		}//for i
		VisualDescription vd 
				= ranged.getDefaultVisualDescription();
		Symbol symbol = vd.getSymbol();
		symbol.setShape(shape);
	}//setShape
	
	/**
	 * All legend elements are updated, whether or not they are displayed.
	 */
	private void setShape(IndividualValue iValue) {
		Legend legend = iValue.getLegend();
		LegendElement[] LE = legend.getLegendElements();
		int shape = getShape();
		for (int i = 0; i < LE.length; i++) { 
			VisualDescription vd = LE[i].getVisualDescription();
			Symbol symbol = vd.getSymbol();
			symbol.setShape(shape);
		}//for i
	}//setShape
	
	// maps the click position on the 23-pixel shape grid to a shape code
	private int getShape(){
		// Integer division already truncates, so Math.round has no effect. Example: a click at
		// (50, 30) gives column 2, row 1 and code 42. X beyond 114 or Y beyond 45 goes past the
		// table and throws ArrayIndexOutOfBoundsException.
		int column = Math.round(mouseClickX/23);
		int line = Math.round(mouseClickY/23);
		return shapes[line][column];
	}

	public void setInflect(boolean inflect){
		this.inflect = inflect;
	}

}//SetSymbolShapeCommand
