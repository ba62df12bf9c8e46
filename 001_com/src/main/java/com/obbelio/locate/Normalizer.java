package com.obbelio.locate;

import java.util.Map;

/**
 * The shown implementations change and return the very map they receive.
 */
public interface Normalizer {

	/**
	 * Normalize a component of the query. a normalizer accept paramters and
	 * update its fields.
	 * 
	 * @param parametersIn
	 * @throws Exception
	 * @return parametersOut
	 */
	
	public Map normalize (Map parametersIn) throws Exception;
	
	
	
}
