/*
 * Decides whether a table row passes a "smaller or equal" filter by comparing the row's field
 * value with the filter value given at construction, as text, as a day or as a number depending on
 * which test is called. An unparsable filter value makes the test return false instead of
 * throwing.
 */
package com.obbelio.map.tools.browse.server.filter;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the small or equal filter.
 * 
 */
@SuppressWarnings("serial")
public class FilterSmallerEqual extends AbstractBrowseTableFilter {
	private static final Log log = LogFactory
			.getLog(FilterSmallerEqual.class);

	public FilterSmallerEqual(String field, String value) {
		super(field, value);
	}

	@Override
	public boolean testValueStringNoneBoolean(String fieldValue) {
		// Case-insensitive lexicographic order: filter value "Banana" accepts "apple" and "banana"
		// but rejects "cherry".
		return fieldValue.compareToIgnoreCase(value) <= 0;
	}

	@Override
	public boolean testValueDate(Date fieldValue) {
		try {
			Date valueDate = dateFormat.parse(value);
			valueDate.setHours(0);
			valueDate.setMinutes(0);
			valueDate.setSeconds(0);

			fieldValue.setHours(0);
			fieldValue.setMinutes(0);
			fieldValue.setSeconds(0);

			return valueDate.getTime() >= fieldValue.getTime();
		} catch (ParseException pe) {
			System.err.println("Date format exception");
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}

	@Override
	public boolean testValueNumerique(double fieldValue) {
		try {
			return Double.parseDouble(value) >= fieldValue;
		} catch (NumberFormatException pe) {
			System.err.println("Number format exception");
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}
}
