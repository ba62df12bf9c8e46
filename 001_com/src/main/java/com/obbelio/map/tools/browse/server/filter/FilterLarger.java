/*
 * Keeps a row value only when it is strictly greater than the filter's value: text is compared
 * case-insensitively, dates by day and numbers as doubles. A value that fails to parse is reported
 * and yields false.
 */
package com.obbelio.map.tools.browse.server.filter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterLarger extends AbstractBrowseTableFilter {
	
	private static final Log log = LogFactory.getLog(FilterLarger.class);
	
	public FilterLarger(String field, String value) {
		super(field, value);
	}

	public boolean testValueStringNoneBoolean(String a) {
		return a.compareToIgnoreCase(value) > 0 ? true : false;
	}

	public boolean testValueDate(Date a) {
		try {
			Date testDate = dateFormat.parse(value);

			// Clearing the time of day on both dates, including the caller's Date, makes same-day
			// values equal, so they fail.
			testDate.setHours(0);
			testDate.setMinutes(0);
			testDate.setSeconds(0);
			a.setMinutes(0);
			a.setSeconds(0);
			a.setHours(0);
			return (testDate.getTime() < a.getTime() ? true : false);
		} catch (ParseException e) {
			System.err.println(dateInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	public boolean testValueNumerique(double a) {
		try {
			// With value "10", a = 12 gives 10 < 12, which is true.
			return (Double.parseDouble(value) < a ? true : false);
		} catch (NumberFormatException e) {
			System.err.println(numberFormatInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

}
