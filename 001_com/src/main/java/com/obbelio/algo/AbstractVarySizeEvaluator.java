package com.obbelio.algo;

/** 
 * <p>An abstract class for a VarySizeEvaluator, in order to let a "template" controller model.
 *
 */
public abstract class AbstractVarySizeEvaluator implements VarySizeEvaluator {
    /**
     * The setters only store values; call init() afterwards, since subclasses may cache a ratio
     * there.
     */
    protected double maxSize;
    protected double minSize;
    protected double maxValue;
    protected double minValue;

    /**
     * @see VarySizeEvaluator#setMinValue(double)
     */
    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    /**
     * @see VarySizeEvaluator#setMaxValue(double)
     */
    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * @see VarySizeEvaluator#setMaxSize(double)
     */
    public void setMaxSize(double maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * @see VarySizeEvaluator#setMinSize(double)
     */
    public void setMinSize(double minSize) {
        this.minSize = minSize;
    }

    /**
     * To launch the algorithm, it gives all parameters -> max possible size etc.
     * @see VarySizeEvaluator#init(double, double, double, double)
     */
    public void init(double maxSize, double minSize, double maxValue, double minValue) {
        // Fields are assigned before init() so the subclass computes from the new range. Sizes
        // come before values, max before min.
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.maxSize = maxSize;
        this.minSize = minSize;
        init();
    }
    
    /**
     * Initiates the algo component variables.
     */
    public abstract void init();

    /**
    * Converts the input value using the algorithm.
    */
    public abstract double convertValue(double value);

}
