/*
 * Matches text attributes that contain value, ignoring case, e.g. Saint-Denis for value denis;
 * numeric and date attributes never match.
 */
package com.obbelio.map.tools.browse.server.filter;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterContains extends AbstractBrowseTableFilter {
	
	private static final Log log = LogFactory.getLog(FilterContains.class);
	
	public FilterContains(String field, String value) {
		super(field, value);
	}

	public boolean testValueStringNoneBoolean(String a) {
		// A null value or attribute text ends in the logged exception and no match.
		try {
			return (a.toLowerCase().indexOf(value.toLowerCase()) != -1 ? true
					: false);
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	public boolean testValueDate(Date a) {
		return false;
	}

	public boolean testValueNumerique(double a) {
		return false;
	}

}
