/*
 * Matches attributes that differ from value: text by case-insensitive comparison, dates by day of
 * month, month and year, numbers by exact double comparison.
 */
package com.obbelio.map.tools.browse.server.filter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterDifferent extends AbstractBrowseTableFilter {
	
	private static final Log log = LogFactory.getLog(FilterDifferent.class);
	
	public FilterDifferent(String field, String value) {
		super(field, value);
	}

	public boolean testValueStringNoneBoolean(String a) {
		return a.compareToIgnoreCase(value) != 0 ? true : false;
	}

	public boolean testValueDate(Date a) {
		try {
			if (dateFormat.parse(value).getDate() != a.getDate()
					|| dateFormat.parse(value).getMonth() != a.getMonth()
					|| dateFormat.parse(value).getYear() != a.getYear()) {
				return true;
			}
		} catch (ParseException e) {
			// An unparseable date value makes every date count as different, whereas an
			// unparseable number value matches nothing.
			return true;
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	public boolean testValueNumerique(double a) {
		try {
			if (Double.parseDouble(value) == a) {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException e) {
			System.err.println(numberFormatInvalid);
		} catch (Exception e) {
			log.error(e);
		}
		return false;

	}

}
