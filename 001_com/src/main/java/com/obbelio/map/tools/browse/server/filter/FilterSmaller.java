package com.obbelio.map.tools.browse.server.filter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a row value strictly below the filter's value, by case-insensitive text order, date
 * comparison or double comparison, and parses the inherited value string again on every call.
 * Parse failures are reported and return false.
 */
public class FilterSmaller extends AbstractBrowseTableFilter {
	
	private static final Log log = LogFactory.getLog(FilterSmaller.class);
	
	public FilterSmaller(String field, String value) {
		super(field, value);
	}

	public boolean testValueStringNoneBoolean(String a) {
		// With value "m", "apple" passes and "Zebra" fails, since case is ignored.
		return a.compareToIgnoreCase(value) < 0 ? true : false;
	}

	public boolean testValueDate(Date a) {
		try {
			Date testDate = dateFormat.parse(value);
			testDate.setHours(0);
			testDate.setMinutes(0);
			testDate.setHours(0);
			a.setMinutes(0);
			a.setSeconds(0);
			a.setSeconds(0);
			return (testDate.getTime() > a.getTime() ? true : false);
		} catch (ParseException e) {
			System.err.println(dateInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	public boolean testValueNumerique(double a) {
		try {
			// The filter value sits on the left, so value "5" with a = 3 gives 5 > 3, which is
			// true.
			return (Double.parseDouble(value) > a ? true : false);
		} catch (NumberFormatException e) {
			System.err.println(numberFormatInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

}
