/*
 * Maps an operator string, ignoring case, to a filter built with field and value, returning the
 * abstract filter type; like and contient both give FilterContains, and a null or unrecognised
 * operator gives null.
 */
package com.obbelio.map.tools.browse.server.filter;

public class BrowseTableFilterFactory {

	public static AbstractBrowseTableFilter getFilter(String field,
			String _operator, String value) {
		AbstractBrowseTableFilter adapter = null;

		// The operators are distinct, so at most one branch assigns.
		if ("=".equalsIgnoreCase(_operator))
			adapter = new FilterEqual(field, value);
		if ("<>".equalsIgnoreCase(_operator))
			adapter = new FilterDifferent(field, value);
		if (">".equalsIgnoreCase(_operator))
			adapter = new FilterLarger(field, value);
		if ("<".equalsIgnoreCase(_operator))
			adapter = new FilterSmaller(field, value);
		if (">=".equalsIgnoreCase(_operator))
			adapter = new FilterLargerEqual(field, value);
		if ("<=".equalsIgnoreCase(_operator))
			adapter = new FilterSmallerEqual(field, value);
		if ("like".equalsIgnoreCase(_operator)
				|| "contient".equalsIgnoreCase(_operator))
			adapter = new FilterContains(field, value);

		return adapter;
	}

}
