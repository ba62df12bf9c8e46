package com.obbelio.algo;

/** 
 * Interface used to implement the vary size algorithm, with several components
 * in order to vary objects drawing componants.
 * 
 * The algo may be logarithmic, linear, constant etc.
 * 
 * Its use is as follow for each algo needed to use (normally only one for a system).
 * 1. Create / retrieve the algorithm object.
 * 2. Set the differents parameters (via set methods) like max size circle etc.
 * 3. Call init() method to launch internal algorithm calc/variables.
 * 4. Call ConvertValue(value) to know the new size for this value.
 *
 */
public interface VarySizeEvaluator {

    /**
     * Set the maximum size of the array.
     * @param maxSize The max array size
     */
    public void setMaxSize(double maxSize);

    /**
     * Set the minimum size of the array.
     * @param minSize The min array size
     */
    public void setMinSize(double minSize);

    /**
     * Set the max value able to be setted to the algo.
     * @param maxValue
     */
    public void setMaxValue(double maxValue);

    /**
     * Set the min value able to be setted to the algo.
     * @param minVlaue
     */
    public void setMinValue(double minVlaue);

    /**
     * To be called before calling the convertValue method.
     */
    public void init();

    /**
     * To be called before calling the convertValue method.
     * @param maxSize The max array size
     * @param minSize The min array size
     * @param maxValue The max value
     * @param minValue the min value
     */
    public void init(double maxSize, double minSize, double maxValue, double minValue);

    /**
     * Convert the value using the algorithm.
     * @param value
     * @return The converted value
     */
    public double convertValue(double value);

}
