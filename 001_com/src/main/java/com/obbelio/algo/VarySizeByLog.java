package com.obbelio.algo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * <p>Vary size algorithm using a logarithmic function to do so.</p>
 * 
 * <p>Here's the log function used :</p>
 * 
 * <p><code>SizeCircle=[(Qn - Q2)(D1 - D2) / (Q1 - Q2)] + D2</code><br/>
 * with :<br/>
 * <code>D1-D2</code> is the <b>range</b> for the circle, with logicaly D1 the maximum size and 
 * D2 the minimal size for the circle.<br/>
 * <code>Q1</code> is log10(<i>maximal value</i>+10)<br/>
 * <code>Q2</code> is log10(<i>minimal value</i>+10)<br/>
 * <code>Qn</code> is log10(<i>value</i>+10)</p>
 *
 */
public class VarySizeByLog extends AbstractVarySizeEvaluator {
	private static Log log = LogFactory.getLog(VarySizeByLog.class);

	/**
	 * Use the log function to give back the logarithmic distribution.
	 * @see com.obbelio.algo.AbstractVarySizeEvaluator#convertValue(double)
	 */
	public double convertValue(double value) {
		double D1 = maxSize;
		double D2 = minSize;
		// Adding 10 keeps the log defined down to just above -10 and maps value 0 to 1.
		double Q1 = (Math.log(maxValue + 10) / Math.log(10));
		double Q2 = (Math.log(minValue + 10) / Math.log(10));
		double Qn = (Math.log(value + 10) / Math.log(10));
		// This is the class formula expanded: minValue gives minSize, maxValue gives maxSize. With
		// values 0 to 90 and sizes 2 to 12, Q2 = 1 and Q1 = 2, so 0 gives 2 and 90 gives 12.
		double Dn = (D1 - D2) / (Q1 - Q2) * Qn + D2 - (D1 - D2) / (Q1 - Q2) * Q2;
		log.debug("convertValue.value="+value+ ",size="+Dn);
		return Dn;
	}
	
	/**
	 * Not needed in this implementation.
	 * @see com.obbelio.algo.AbstractVarySizeEvaluator#init()
	 */
	public void init() {}
	
	/**
	 * Simple log in 10 base function.
	 * @param value Value to get the log from.
	 * @return The Log value.
	 */
	public static double log10(double value) {
		// Returns 0 for 0 instead of negative infinity; convertValue does not call this.
		if(value == 0)
			return 0;
		else
			return (Math.log(value) / Math.log(10));
	}

}
