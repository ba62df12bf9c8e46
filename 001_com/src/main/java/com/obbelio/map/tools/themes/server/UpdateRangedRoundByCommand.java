/*
 * Snaps each range limit of a ranged theme to the nearest multiple of roundBy. It then has the
 * legend update its elements from the changed ranges and stores roundBy on the theme. The theme
 * must be set before execute, and the limits are changed in place.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.Legend;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.servlets.Command;

/**
 * Rounds the range limits of a ranged theme and updates its legend.
 *
 */
public class UpdateRangedRoundByCommand implements Command, KBucketer {

	private RangedTheme ranged;
	/**
	 * With the default of -1, roundBy snaps to whole numbers, because the multiples of -1 are the
	 * integers.
	 */
	private double roundBy = -1;
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#execute()
	 */
	public void execute() throws Exception {
		RangesSet ranges = ranged.getRanges();
		RangeElement[] rangez = ranges.getRangeElements();
		
		for(int i = 0; i < rangez.length ; i++){
			rangez[i].setMinimalValue(roundBy(rangez[i].getMinimalValue()));
			rangez[i].setMaximalValue(roundBy(rangez[i].getMaximalValue()));
		}
		
		// Update legend
		Legend legend = ranged.getLegend();
		// Runs after the limits change, so the legend works from the rounded ranges.
		legend.updateLegendElements(ranges);
		
		// Update round by
		ranged.setRoundBy(roundBy);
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
	
	public RangedTheme getRanged() {
		return this.ranged;
	}
	
	public void setRanged(RangedTheme ranged) {
		this.ranged = ranged;
	}
	
	public void setRoundBy(double value) {
		roundBy = value;
	}
	
	public double getRoundBy(){
		return this.roundBy;
	}

	/**
	 * Divides by roundBy, rounds the quotient with Math.round and multiplies back. With roundBy 5,
	 * 12.4 gives 2.48, then 2, then 10, and 13 gives 2.6, then 3, then 15.
	 */
	protected double roundBy(double value){
		double mod;
		long factor = 0;
		
		mod = value / roundBy;
		
		factor = Math.round(mod); // nearest multiple of roundBy
		value = factor * roundBy;
		
		return value;
	}

	/**
	 * Same arithmetic, with the unit passed in instead of taken from the field.
	 */
	public double round(double value, double round){
		double mod;
		long factor = 0;
		
		mod = value / round;
		
		factor = Math.round(mod); // nearest multiple of round
		value = factor * round;
		
		return value;
	}

}
