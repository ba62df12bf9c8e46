package com.obbelio.algo;

/**
 * This Evaluator enables to predict future behaviour for a thing.
 * 
 * Its main principle is to use the time already spent and the advance done
 * to affine the prediction (and to avoid ridiculous prediction with certain algo).
 *
 */
public interface RemainingTimeEvaluator {
	/**
	 * This method gives the prevision of the remaining time
	 * in ms computed with algorithm and length informations 
	 * given in other methods.
	 * 
	 * @return The remaining time computed
	 */
	public long evaluateTimeRemaining();
	
	/**
	 * Set the total length needed to compute the 
	 * remaining time. 
	 * 
	 * Call when the total length is known or changed.
	 * @param totalLength The total length to compute.
	 * 
	 */
	public void setTotalLength(long totalLength);
	
	/**
	 * Set the current length needed to compute the 
	 * remaining time. 
	 * 
	 * Call many times during the computation, its
	 * the evolution of the process.
	 * 
	 * @param currentLength Set the current length to compute.
	 */
	public void setCurrentLength(long currentLength);
	
	/**
	 * To init the computing.
	 * 
	 * Must be called after set total length, for example, and begin fo the process.	
	 */
	public void init();

}
