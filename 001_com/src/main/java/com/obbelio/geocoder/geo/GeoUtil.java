package com.obbelio.geocoder.geo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.struts.util.LabelValueBean;

/**
 * This is a utility class that gets the list of countries and regions
 */
public class GeoUtil
{

	/**
	 * Caches resource bundles by base name plus locale string. Each pair is filled on its first
	 * request and reused after that by this instance.
	 */
	Map bundleMap = new HashMap();

	public Map getCountries(Locale locale) throws Exception
	{
		return getCountries(null, locale);
	}

	public String getCountryValue(String key, Locale locale)
	{
		String bundle = "com.obbelio.geocoder.geo.Countries";
		ResourceBundle rb = getResourceBundle(bundle, locale);

		// getString throws MissingResourceException for an unknown key. Surrounding whitespace is
		// trimmed from the label.
		return rb.getString(key).trim();
	}
	/**
	 * Also you can use this method to get the value of Region
	 * Usage:
	 * 
	 * getRegionValue("countrycode","regioncode",locale);
	 * @param countryKey
	 * @param regionKey
	 * @param locale
	 * @return the trimmed region label
	 */
	public String getRegionValue(String countryKey, String regionKey, Locale locale)
	{
		// Each country has its own bundle named after its code, so code "CA" reads
		// com.obbelio.geocoder.geo.CA.
		String bundle = "com.obbelio.geocoder.geo." + countryKey;
		ResourceBundle rb = getResourceBundle(bundle, locale);

		return rb.getString(regionKey).trim();
	}

	private ResourceBundle getResourceBundle(String bundle, Locale locale)
	{
		// Key example: base "com.obbelio.geocoder.geo.Countries" with Locale.CANADA_FRENCH gives
		// "com.obbelio.geocoder.geo.Countries.fr_CA".
		String bundleKey = bundle + "." + locale.toString();
		if (bundleMap.containsKey(bundleKey))
		{
			return (ResourceBundle) bundleMap.get(bundleKey);
		}
		else
		{
			ResourceBundle rb = ResourceBundle.getBundle(bundle, locale);
			bundleMap.put(bundleKey, rb);
			return rb;
		}
	}

	/**
	 * Maps the given country codes (all codes listed under "countries.codes"
	 * when null) to their labels in the specified locale.
	 * 
	 * @return map of country code to label
	 */
	public Map getCountries(List codes, Locale locale) throws Exception
	{

		Map countries = new HashMap();
		ResourceBundle crb = ResourceBundle.getBundle("com.obbelio.geocoder.geo.Countries", locale);

		// With no codes given, keys come from the comma-separated "countries.codes" entry. Tokens
		// are used as keys without trimming, so the entry must hold only commas between codes.
		if (codes == null)
		{
			codes = new ArrayList();
			String cs = crb.getString("countries.codes");
			StringTokenizer cst = new StringTokenizer(cs, ",");
			int cSize = cst.countTokens();
			for (int i = 0; i < cSize; i++)
			{
				String cKey = cst.nextToken();
				codes.add(cKey);
			}
		}
		for (int i = 0; i < codes.size(); i++)
		{
			String cKey = (String) codes.get(i);
			String cLabel = crb.getString(cKey).trim();
			// The result is a HashMap, so it has no order, and a repeated code keeps one entry.
			countries.put(cKey, cLabel);
		}

		return countries;
	}

	/**
	 * Maps every region code of the given country to its label in the
	 * specified locale.
	 * 
	 * @return map of region code to label
	 */
	public Map getRegions(String countryCode, Locale locale) throws Exception
	{

		Map regions = new HashMap();
		ResourceBundle crb = ResourceBundle.getBundle("com.obbelio.geocoder.geo." + countryCode, locale);

		// getKeys also returns keys from parent bundles, so regions defined only in a fallback
		// locale are included too.
		Enumeration keys = crb.getKeys();

		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String value = crb.getString(key).trim();
			regions.put(key, value);
		}

		return regions;
	}

	/**
	 *  This is a utility method which will sort geographic values
	 * The labels passed in this method needs to get sorted
	 * @param list The list of labels that needs to get sorted
	 */
	public static void sortGeoLableValue(List list)
	{
		// Sorts in place by label, ignoring case. Every element must be a LabelValueBean with a
		// non-null label, or the sort throws.
		Collections.sort(list, new Comparator()
		{
			// Collections.sort never calls equals. It only reports that this comparator equals no
			// other object.
			public boolean equals(Object obj)
			{
				return false;
			}
			public int compare(Object o1, Object o2)
			{
				LabelValueBean s1 = (LabelValueBean) o1;
				LabelValueBean s2 = (LabelValueBean) o2;
				String s1Name = s1.getLabel();
				String s2Name = s2.getLabel();
				return s1Name.compareToIgnoreCase(s2Name);
			}
		});
	}

	/**
	 * This is a utility method which will sort geographic values
	 * The Strings passed in this method needs to get sorted
	 * @param list The list of names that needs to get sorted
	 */
	public static void sortName(List list)
	{
		// Sorts in place, ignoring case. Every element must be a non-null String.
		Collections.sort(list, new Comparator()
		{
			public boolean equals(Object obj)
			{
				return false;
			}
			public int compare(Object o1, Object o2)
			{
				String s1Name = (String) o1;
				String s2Name = (String) o2;
				return s1Name.compareToIgnoreCase(s2Name);
			}
		});
	}
}
