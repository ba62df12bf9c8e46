package com.obbelio.algo;

/** 
 * Implements the remaining time evaluation via a strategy : 
 * 
 * A smaller estimation is taken at once; a larger one is taken only if the
 * last update is more than 5 seconds old.
 * 
 * Return as the remaining time this value.
 * 
 * Rule ideas : 
 * 
 *  1st case : if remaining time is smaller than the previous, use this new value as the result.
 * 
 *  2nd case : if larger, use it ONLY if the previous value was set more than 5 seconds ago.
 *
 */
public class RemainingTimeEvaluatorImplA extends
        AbstractRemainingTimeEvaluator {
	
    /**
     * Stays -1 until init(); evaluating earlier measures elapsed time from about the epoch.
     */
    private long beginingTime = -1;
    private long lastRemainingTimeEstimation = 0;
    private long remainingTimeEstimation = 0;
    
    public void init() {beginingTime=System.currentTimeMillis();}
    
    public long evaluateTimeRemaining() {
        long now = System.currentTimeMillis();
        // Fraction done, e.g. 25 of 100 is 0.25; after 10 s the total is 40 s and 30 s remain. At
        // currentLength 0 the cast gives Long.MAX_VALUE, or 0 if no time has elapsed.
        double multiplicateur = ((double)currentLength)/((double)totalLength);
        long leTempsQueCaLaPrisADate = now - beginingTime;
        long tempsQueCaPrendEnTout = (long) (leTempsQueCaLaPrisADate/multiplicateur);
        long currentRemainingTimeEstimation = tempsQueCaPrendEnTout - leTempsQueCaLaPrisADate;
        long timeBetweenLastEstimation = now - lastRemainingTimeEstimation;
        
        // Both fields start at 0, so the first positive estimate goes through the second case, as
        // more than 5000 ms have passed since time 0.
        if(remainingTimeEstimation>currentRemainingTimeEstimation) {
            // first case
            remainingTimeEstimation = currentRemainingTimeEstimation;
            lastRemainingTimeEstimation = now;
        } else if(remainingTimeEstimation<currentRemainingTimeEstimation 
                && timeBetweenLastEstimation>5000) {
            // 2nd case
            remainingTimeEstimation = currentRemainingTimeEstimation;
            lastRemainingTimeEstimation = now;
        }
        
        return remainingTimeEstimation;
    }

}
