/*
 * Sets the line thickness of one class in a ranged or individual-value theme. Both theme and
 * rangeID must be set, as isReadyToCallExecute checks, and the thickness defaults to 1. The class
 * is picked by rangeID from the range elements or the legend elements, and the thickness goes onto
 * that class's Line. Any other theme type is left unchanged.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.servlets.Command;

public class SetThicknessCommand implements Command {

    private ThemeLayer theme = null;
    /**
     * -1 means unset; once set it is used as an array index, so it must fall within the chosen
     * array.
     */
    private int rangeID = -1;
    private int thickness = 1;

    /**
     * Constructor for SetThicknessCommand.
     */
    public SetThicknessCommand() {
        super();
    }//SetThicknessCommand

    //@see com.obbelio.servlets.Command#execute()
    public void execute() throws Exception{
		if (theme instanceof RangedTheme){
			setThickness((RangedTheme) theme);	
		} else if (theme instanceof IndividualValue){
			setThickness((IndividualValue) theme);		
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

    public void setThickness(int thick) {
        thickness = thick;
    }//setThickness

	/**
	 * Changes the Line object of the selected range in place; other ranges keep their thickness.
	 */
	private void setThickness(RangedTheme ranged) {
		RangeElement[] range = ranged.getRanges().getRangeElements();
		VisualDescription vd = range[rangeID].getVisualDescription();
		Line line = vd.getLine();
		line.setThickness(thickness);
	}//setThickness
	
	/**
	 * Here rangeID indexes the legend elements, counted over all of them, displayed or not.
	 */
	private void setThickness(IndividualValue iValue) {
		Legend legend = iValue.getLegend();
		LegendElement[] LE = legend.getLegendElements();
		VisualDescription vd = LE[rangeID].getVisualDescription();
		Line line = vd.getLine();
		line.setThickness(thickness);
	}//setThickness
}//SetThicknessCommand
