/*
 * Turns an operator string into a FeatureFilter over field and value, comparing the operator
 * ignoring case; like and contient share FilterContains, and a null or unknown operator returns
 * null, which SearchCommand treats as matching nothing.
 */
package com.obbelio.map.tools.browse.server.filter;

public class FeatureFilterFactory {

	public static FeatureFilter getFilter(String field, String _operator,
			String value) {
		FeatureFilter ff = null;

		if ("=".equalsIgnoreCase(_operator))
			ff = new FilterEqual(field, value);
		if ("<>".equalsIgnoreCase(_operator))
			ff = new FilterDifferent(field, value);
		if (">".equalsIgnoreCase(_operator))
			ff = new FilterLarger(field, value);
		if ("<".equalsIgnoreCase(_operator))
			ff = new FilterSmaller(field, value);
		if (">=".equalsIgnoreCase(_operator))
			ff = new FilterLargerEqual(field, value);
		if ("<=".equalsIgnoreCase(_operator))
			ff = new FilterSmallerEqual(field, value);
		if ("like".equalsIgnoreCase(_operator)
				|| "contient".equalsIgnoreCase(_operator))
			ff = new FilterContains(field, value);

		return ff;
	}

}
