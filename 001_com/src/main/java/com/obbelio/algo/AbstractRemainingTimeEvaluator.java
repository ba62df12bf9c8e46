package com.obbelio.algo;

/** 
 * An abstract class that can be used as a "template" for a RemainingTimeEvaluator.
 *
 */
public abstract class AbstractRemainingTimeEvaluator implements RemainingTimeEvaluator {

    /**
     * Both start at 0 and subclasses read them directly, so set the total before evaluating.
     */
    protected long totalLength = 0;
    protected long currentLength = 0;
    /**
     * @see RemainingTimeEvaluator#setTotalLength(long)
     */
    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength; 
    }

    /**
     * @see RemainingTimeEvaluator#setCurrentLength(long)
     */
    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

}
