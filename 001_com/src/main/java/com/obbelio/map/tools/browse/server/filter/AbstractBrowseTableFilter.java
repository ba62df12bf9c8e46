/*
 * Base for the comparison filters: filterFeature reads one attribute of a feature and routes it,
 * by attribute type, to the text, numeric or date test that each subclass implements against the
 * stored value string.
 */
package com.obbelio.map.tools.browse.server.filter;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

abstract class AbstractBrowseTableFilter implements FeatureFilter {

	protected String field;

	protected String value;
	protected int column;

	protected String type;

	protected static final String stringNoneBooleanDate = "StringNoneBooleanDate";
	protected static final String date = "Date";
	protected static final String numerique = "Numerique";
	protected static final String dateInvalid = "Date format exception";
	protected static final String numberFormatInvalid = "Number format exception";

	/**
	 * Parses the value for date tests; each filter instance has its own formatter.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public AbstractBrowseTableFilter(){		
	}
	
	public AbstractBrowseTableFilter(String field, String value) {
		this.field = field;
		this.value = value;
	}

	abstract boolean testValueDate(Date a);

	abstract boolean testValueStringNoneBoolean(String a);

	abstract boolean testValueNumerique(double a);

	public boolean filterFeature(Feature ftr, int columnIndex) throws Exception {
		{
			Attribute attribute = ftr.getAttribute(columnIndex);
			boolean condition = false;
			// Types 0, 1 and 7 are compared as text through toString, 2 to 6 and 9 as double, 8 as
			// Date; any other type never matches.
			switch (attribute.getType()) {
			case 0:
			case 1:
			case 7:
				condition = testValueStringNoneBoolean(attribute.toString());
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
				condition = testValueNumerique(attribute.getDouble());
				break;
			case 8:
				condition = testValueDate(attribute.getDate());
				break;
			default:
				condition = false;
			}
			return condition;
		}
	}

}
