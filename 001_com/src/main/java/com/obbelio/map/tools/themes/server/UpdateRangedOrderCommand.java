/*
 * Puts a ranged theme's ranges in the order the caller asks for and rebuilds the legend from them.
 * execute compares the legend's current ascending flag with the requested one and reverses the
 * range array only when the two differ. It then stores the flag on the legend, so repeating the
 * call with the same value leaves the order alone. Legend elements are refreshed from the ranges
 * on every call, even when nothing was reversed.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.servlets.Command;

/**
 * Reverses the range order of a ranged theme when the legend order changes.
 *
 */
public class UpdateRangedOrderCommand implements Command, KBucketer {

	private RangedTheme ranged;
	/**
	 * Requested order, compared against the legend's current flag; defaults to ascending.
	 */
	private boolean ascending = true;
	
	private boolean debug = false;
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#execute()
	 */
	public void execute() throws Exception {
		Legend legend = ranged.getLegend();
		RangesSet ranges = ranged.getRanges();
		
		RangeElement[] rangez = ranges.getRangeElements();
		
		double[] minT = new double[rangez.length];
		double[] maxT = new double[rangez.length];
		VisualDescription[] vd = new VisualDescription[rangez.length];
		int[] counts = new int[rangez.length];
		
		// For example, ranges A, B and C under an ascending legend become C, B and A when
		// ascending is set to false.
		if(legend.getAscending() != ascending){
			RangeElement[] newRanges = new RangeElement[rangez.length];
			int index = rangez.length - 1;
			for (int i=0; i < rangez.length; i++){				
				newRanges[index - i] = rangez[i]; 
			}			
			ranges.add(newRanges);
		}
		
		// Update legend from ranges
		legend.updateLegendElements(ranges);
		legend.setAscending(ascending);
        
        if(debug){
        	LegendElement[] LE = legend.getLegendElements();
        	for(int m=0; m<LE.length;m++){
        		System.err.println("UpdateRangedOrderCommand.execute.LE.name("+m+")="+LE[m].getName()+", count="+LE[m].getCount());
        	}
        }
	}
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#isReadyToCallExecute()
	 */
	public boolean isReadyToCallExecute() {
		if  (this.ranged != null)
			return true;
			
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#reset()
	 */
	public void reset() {
		
	}
		
	
	public boolean getAscending() {
		return ascending;
	}
	
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	
	public RangedTheme getRanged() {
		return this.ranged;
	}
	
	public void setRanged(RangedTheme ranged) {
		this.ranged = ranged;
	}
}
