/*
 * Defines a locate rule built from a rule DOM node that is handed to the superclass; its locate
 * method returns null on every call. Two private helpers split a text on spaces, degree signs,
 * apostrophes and backslashes. They find the first "Coord." token and turn the degree and minute
 * tokens after it into decimal degrees.
 */
package com.obbelio.locate;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class LocateByToposSurLeWeb extends AbstractRule {
	private static Log log = LogFactory.getLog(LocateByToposSurLeWeb.class);

	public static final String PREFIX = "munipalit\u0439 ";
	public static final String CITY = "city";
	public static final String TOPOS_FORM_URL = "http://www.toponymie.gouv.qc.ca/topos.htm";
	public static final String COORDSYS = "Earth Projection 1, 0";
	final static String LONGITUDE_NOT_FOUND = "Longitude not found";
	final static String LATITUDE_NOT_FOUND = "Latitude not found";
	final static String MARKER_COORD = "Coord.";

	public LocateByToposSurLeWeb(org.w3c.dom.Node rule) throws Exception {
		super(rule);
	}

	/**
	 * This rule never locates anything.
	 * 
	 * @param parameters
	 * @param context
	 * @return Document always null
	 * @throws Exception
	 */
	public Document locate(Map parameters, Map context) throws Exception {
		return null;
	}

	/**
	 * Skips one token after the marker, then reads degrees and minutes: for "Coord. N 46 30 71 15"
	 * it returns 46 + 30/60 = 46.5.
	 */
	private double getLatitude(String loc) throws Exception {
		StringTokenizer st = new StringTokenizer(loc, " °'\\");
		String s;

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			if (s.equalsIgnoreCase(MARKER_COORD)) {

				st.nextToken();
				String degrees = st.nextToken();
				String minutes = st.nextToken();
				// Too few tokens after the marker throw NoSuchElementException, and non-numeric
				// tokens throw NumberFormatException, rather than the not-found exception.
				return (Double.parseDouble(degrees) + Double
						.parseDouble(minutes) / 60);
			}

		}

		// we never found latitude
		throw new Exception(LATITUDE_NOT_FOUND);
	}

	/**
	 * Skips three tokens, so the degrees directly follow the latitude minutes; the same text
	 * yields -(71 + 15/60) = -71.25, with the sign always negated.
	 */
	private double getLongitude(String loc) throws Exception {
		StringTokenizer st = new StringTokenizer(loc, " °'\\");
		String s;

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			if (s.equalsIgnoreCase(MARKER_COORD)) {
				st.nextToken();
				st.nextToken();
				st.nextToken();
				String degrees = st.nextToken();
				String minutes = st.nextToken();
				return -(Double.parseDouble(degrees) + Double
						.parseDouble(minutes) / 60);
			}

		}

		// we never found longitude
		throw new Exception(LONGITUDE_NOT_FOUND);
	}

}
