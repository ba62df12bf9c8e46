package com.obbelio.map.tools.browse.server.filter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a row value that is greater than or equal to the filter's value, using case-insensitive
 * text order, a date comparison or a double comparison. Parse failures print a message or are
 * logged, and yield false.
 */
public class FilterLargerEqual extends AbstractBrowseTableFilter {
	
	private static final Log log = LogFactory.getLog(FilterLargerEqual.class);
	
	public FilterLargerEqual(String field, String value) {
		super(field, value);
	}

	public boolean testValueStringNoneBoolean(String a) {
		// Equal text in any case, such as "abc" against "ABC", gives 0 and passes.
		return a.compareToIgnoreCase(value) >= 0 ? true : false;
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
			return (testDate.getTime() <= a.getTime() ? true : false);
		} catch (ParseException e) {
			System.err.println(dateInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	public boolean testValueNumerique(double a) {
		try {
			// With value "10", a = 10 passes because 10 <= 10.
			return (Double.parseDouble(value) <= a ? true : false);
		} catch (NumberFormatException e) {
			System.err.println(numberFormatInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

}
