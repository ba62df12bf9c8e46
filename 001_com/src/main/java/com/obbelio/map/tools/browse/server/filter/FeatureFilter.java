/*
 * Contract for testing one feature attribute, with the operator strings the factories accept.
 */
package com.obbelio.map.tools.browse.server.filter;

import com.zalberio.dp.Feature;

public interface FeatureFilter {

	//request operators
	String EQUAL = "=";
	String NOT_EQUAL = "<>";
	String CONTIENT = "contient";
	String LIKE = "like";
	String GREATER_THAN = ">";
	String LESS_THAN = "<";
	String GREATER_OR_EQUAL = ">=";
	String LESS_OR_EQUAL = "<=";
				
	/**
	 * columnIndex selects the attribute of ftr to test.
	 */
	public boolean filterFeature(Feature ftr, int columnIndex) throws Exception;
	
}
