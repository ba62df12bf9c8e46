/*
 * Matches attributes equal to value: text ignoring case, numbers by exact double equality so 12
 * matches 12.0, dates when day of month, month and year agree, whatever the time of day.
 */
package com.obbelio.map.tools.browse.server.filter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterEqual extends AbstractBrowseTableFilter {

	private static final Log log = LogFactory.getLog(FilterEqual.class);

	public FilterEqual(String field, String value) {
		super(field, value);
	}

	public boolean testValueStringNoneBoolean(String a) {
		try {
			return value.equalsIgnoreCase(a);
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	public boolean testValueDate(Date a) {
		try {
			// value must follow yyyy-MM-dd; a parse failure is logged and gives no match.
			if (dateFormat.parse(value).getDate() != a.getDate()
					|| dateFormat.parse(value).getMonth() != a.getMonth()
					|| dateFormat.parse(value).getYear() != a.getYear()) {
				return false;
			}
			return true;
		} catch (ParseException e) {
			log.error(dateInvalid, e);
		} catch (Exception e) {
			log.error("Error while parsing date: ", e);
		}
		return false;
	}

	public boolean testValueNumerique(double a) {
		try {
			// A value that is not a number prints a message and gives no match.
			if (Double.parseDouble(value) == a) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			System.err.println(numberFormatInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

}
