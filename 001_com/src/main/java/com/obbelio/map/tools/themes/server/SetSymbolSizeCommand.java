/*
 * Sets the size of one class's symbol in a ranged or individual-value theme. isReadyToCallExecute
 * requires both the theme and rangeID; the size defaults to 18 unless setSymbolSize(int) is
 * called. The chosen element is picked by rangeID from the range elements or the legend elements,
 * and its symbol size and the symbol font's size are both set to the same value. Any other theme
 * type is left untouched.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.Font;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.servlets.Command;

public class SetSymbolSizeCommand implements Command {

    private ThemeLayer theme = null;
    private int rangeID = -1;
    /**
     * Applied to both the symbol and its font, so the two stay equal.
     */
    private int symbolSize = 18;

    /**
     * Constructor for SetSymbolSizeCommand.
     */
    public SetSymbolSizeCommand() {
        super();
    }//SetSymbolSizeCommand

    //@see com.obbelio.servlets.Command#execute()
    public void execute() throws Exception{
		// Writes a trace line to standard error on each execution.
		System.err.println("SetSymbolSizeCommand.execute()");
		if (theme instanceof RangedTheme){
			setSymbolSize((RangedTheme) theme);	
		} else if (theme instanceof IndividualValue){
			setSymbolSize((IndividualValue) theme);		
		} 		
	}

    //@see com.obbelio.servlets.Command#isReadyToCallExecute()
    public boolean isReadyToCallExecute(){
        if (theme != null && rangeID!=-1){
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

    public void setRangeID(int rangeID) {
        this.rangeID = rangeID;
    }//setRangeID

    public void setSymbolSize(int size) {
        symbolSize = size;
    }//setSymbolSize

	/**
	 * rangeID must be a valid index into the range elements; out-of-range values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setSymbolSize(RangedTheme ranged) {
		RangeElement[] range = ranged.getRanges().getRangeElements();
		VisualDescription vd = range[rangeID].getVisualDescription();
		Symbol symbol = vd.getSymbol();
		symbol.setSize(symbolSize);
		Font font = symbol.getFont();
		font.setSize(symbolSize);			
	}//setSymbolSize
	
	/**
	 * Here rangeID indexes the legend elements, which need not line up with range positions.
	 */
	private void setSymbolSize(IndividualValue iValue) {
		Legend legend = iValue.getLegend();
		LegendElement[] LE = legend.getLegendElements();
		VisualDescription vd = LE[rangeID].getVisualDescription();
		Symbol symbol = vd.getSymbol();
		symbol.setSize(symbolSize);
		Font font = symbol.getFont();
		font.setSize(symbolSize);
	}//setSymbolSize
}//SetSymbolSizeCommand
