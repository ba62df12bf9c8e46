package com.obbelio.algo;

/** 
 * Algorithm model. It varies the size in function of the constant.
 *
 */
public class VarySizeByConstant extends AbstractVarySizeEvaluator {
	private double ratio = -1;

	/**  
	 * Simply compute the constant ratio, linear for this algo.
	 * @see com.obbelio.algo.AbstractVarySizeEvaluator#init()
	 */
	public void init() {
		// For example, sizes 5 to 25 over values 0 to 100 give a ratio of 0.2. Equal min and max
		// values give an infinite or NaN ratio.
		ratio = (maxSize - minSize) / (maxValue - minValue);
	}

	/**
	 * Converts the value using the constant ratio computed via init().
	 * @see com.obbelio.algo.AbstractVarySizeEvaluator#convertValue(double)
	 */
	public double convertValue(double value) {
		// The result is measured from minSize: value 50 gives 15.
		return Math.round(new Double(minSize + ratio * (value-minValue)).floatValue());
	}
}
