package com.obbelio.algo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Simple factory to create the entity corresponding to the algo given as a decriptor string.
 * 
 * Each possible algo to instantiate is also maintained within this factory.
 *
 */
public class VarySizeEvaluatorFactory {
	private static Log log = LogFactory.getLog(VarySizeEvaluatorFactory.class);

	/**
	 * Get the corresponding algo for the given string type desc.
	 * This factory is used to instantiate different algo classes.
	 * 
	 * @param type CONST, LOG, etc. to correspond to one implementation class
	 * 
	 * @return The corresponding algo
	 */
	public VarySizeEvaluator getVarySizeEvaluator(String type) {
		try {
			// Matching ignores case. A null or unknown type is caught, logged, and falls back to
			// VarySizeBySquareRoot.
			if (type.equalsIgnoreCase("const")) {
				return new VarySizeByConstant();
			} else if (type.equalsIgnoreCase("log")) {
				return new VarySizeByLog();
			} else if (type.equalsIgnoreCase("sqrt")) {
				return new VarySizeBySquareRoot();
			} else {
				throw new Exception("Vary size type not supported : " + type + " ,type CONST used instead");
			}
		} catch (Exception e) {
			log.error("", e);
			return new VarySizeBySquareRoot();
		}
	}
}
