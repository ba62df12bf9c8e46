package com.obbelio.algo;

/** 
 * Algorithm model. It varies the size in function of the square root ratio.
 *
 */
public class VarySizeBySquareRoot extends AbstractVarySizeEvaluator {
	private double ratio = -1;

	/**
	 * Simply compute the square ratio, linear algo.
	 * @see com.obbelio.algo.AbstractVarySizeEvaluator#init()
	 */
	public void init() {
		// For example, values 0 to 100 with sizes 0 to 20 give a ratio of 2, so value 25 becomes
		// 10.
		ratio = (maxSize - minSize) / (Math.sqrt(maxValue) - Math.sqrt(minValue));
	}

	/**
	 * Converts the value using the square ratio.
	 * Return an Integer value, because its only used to convert a value directly into a size.
	 * @return The integer new value.
	 */
	public double convertValue(double value) {
		// Measured from minSize. A negative value gives NaN, which the int cast turns into
		// 0.
		return (int)Math.round(minSize + ratio * (Math.sqrt(value)-Math.sqrt(minValue)));
	}

}
