/* Stand-in for a geocoding server's client library. The server can't be had: the address is
 * matched here against a plain address list read from the server URL setting (an http:, file: or
 * jar: URL). Each line of the list, in UTF-8, is
 *   number;street;city;region;postal code;country;x;y;coordinate reference system
 * and lines starting with # are comments. */
package com.zalberio.mapmarker.client;

import com.zalberio.mapmarker.GeocodeConstraints;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MMJClient
{
	private static final Pattern NUMBERED_STREET = Pattern.compile("^\\s*(\\d+[A-Za-z]?)\\s+(.*)$");

	private static final int NUMBER = 0, STREET = 1, CITY = 2, REGION = 3, POSTAL = 4, COUNTRY = 5, X = 6,
		Y = 7, SRS = 8;

	private MMJClient()
	{
	}

	/**
	 * The candidates of the address list for the input address. Street addresses are matched
	 * first (exactly, then, unless closeMatchesOnly, by partial street name or with a differing
	 * number, city, region or postal code that no MustMatch* constraint requires). Without a street
	 * match, fallbackToPostal gives one candidate at the centre of the addresses of the postal code
	 * (else of its first three characters), then fallbackToGeographic one at the centre of the
	 * city's. At most maxCandidatesReturned are answered.
	 */
	public static ClientGeocodeResponse geocodeAddress(UniversalUserInputAddress input,
		GeocodeConstraints constraints, String serverUrl) throws IOException
	{
		List<String[]> rows = readList(serverUrl);

		String main = input.getMainAddress() == null ? "" : input.getMainAddress();
		int and = main.indexOf("&&");
		if (and >= 0)
			main = main.substring(0, and);
		String number = null;
		String street = main;
		Matcher matcher = NUMBERED_STREET.matcher(main);
		if (matcher.matches())
		{
			number = matcher.group(1);
			street = matcher.group(2);
		}
		String postal = norm(nullToEmpty(input.getPostCode1()) + nullToEmpty(input.getPostCode2())).replace(" ", "");

		boolean closeOnly = isTrue(constraints.getProperty("closeMatchesOnly"));
		List<UniversalUserCandidateAddress> exact = new ArrayList<UniversalUserCandidateAddress>();
		List<UniversalUserCandidateAddress> close = new ArrayList<UniversalUserCandidateAddress>();
		String wantedStreet = norm(street);
		for (String[] row : rows)
		{
			if (wantedStreet.length() == 0 || !sameOrEmpty(input.getCountry(), row[COUNTRY]))
				continue;
			String rowStreet = norm(row[STREET]);
			boolean isExact = rowStreet.equals(wantedStreet);
			if (!isExact && (closeOnly || isTrue(constraints.getProperty("MustMatchMainAddr"))
				|| !(rowStreet.contains(wantedStreet) || wantedStreet.contains(rowStreet))))
				continue;
			int fit = Math.min(Math.min(fits(number, row[NUMBER], constraints.getProperty("MustMatchAddrNum")),
				fits(input.getAreaName3(), row[CITY], constraints.getProperty("MustMatchArea3"))),
				Math.min(fits(input.getAreaName1(), row[REGION], constraints.getProperty("MustMatchArea1")),
				fits(postal, row[POSTAL].replace(" ", ""), constraints.getProperty("MustMatchPostalCode"))));
			if (fit == 0 || closeOnly && !(isExact && fit == 2))
				continue;
			(isExact && fit == 2 ? exact : close).add(candidate(row, isExact && fit == 2 ? "S1" : "S2"));
		}
		List<UniversalUserCandidateAddress> candidates = exact;
		candidates.addAll(close);

		if (candidates.isEmpty() && isTrue(constraints.getProperty("fallbackToPostal")) && postal.length() > 0)
		{
			UniversalUserCandidateAddress found = centre(rows, POSTAL, postal, "Z1");
			if (found == null && postal.length() > 3)
				found = centre(rows, POSTAL, postal.substring(0, 3), "Z3");
			if (found != null)
				candidates.add(found);
		}
		if (candidates.isEmpty() && isTrue(constraints.getProperty("fallbackToGeographic"))
			&& norm(input.getAreaName3()).length() > 0)
		{
			UniversalUserCandidateAddress found = centre(rows, CITY, norm(input.getAreaName3()), "G1");
			if (found != null)
				candidates.add(found);
		}

		int max = maxCandidates(constraints.getProperty("maxCandidatesReturned"));
		while (candidates.size() > max)
			candidates.remove(candidates.size() - 1);
		return candidates.isEmpty()
			? new ClientGeocodeResponse(1, "No candidate found", candidates)
			: new ClientGeocodeResponse(0, candidates.size() + " candidate(s) found", candidates);
	}

	/** 2 when the input part is empty or equal, 1 when it differs and may, 0 when it must not. */
	private static int fits(String wanted, String actual, String mustMatch)
	{
		if (sameOrEmpty(wanted, actual))
			return 2;
		return isTrue(mustMatch) ? 0 : 1;
	}

	private static boolean sameOrEmpty(String wanted, String actual)
	{
		String w = norm(wanted).replace(" ", "");
		return w.length() == 0 || w.equals(norm(actual).replace(" ", ""));
	}

	/** One candidate at the centre of the rows whose column equals the value or starts with it. */
	private static UniversalUserCandidateAddress centre(List<String[]> rows, int column, String value,
		String precision)
	{
		double x = 0, y = 0;
		int n = 0;
		String[] first = null;
		for (String[] row : rows)
		{
			String cell = norm(row[column]).replace(" ", "");
			boolean match = precision.equals("Z3") ? cell.startsWith(value) : cell.equals(value.replace(" ", ""));
			if (match)
			{
				x += Double.parseDouble(row[X]);
				y += Double.parseDouble(row[Y]);
				if (first == null)
					first = row;
				++n;
			}
		}
		if (n == 0)
			return null;
		String postal = column != POSTAL ? "" : precision.equals("Z1") ? first[POSTAL] : value.toUpperCase(Locale.ROOT);
		return new UniversalUserCandidateAddress(null, null, first[CITY], first[REGION], postal, first[COUNTRY],
			new Point2D.Double(x / n, y / n), first[SRS], precision);
	}

	private static UniversalUserCandidateAddress candidate(String[] row, String precision)
	{
		return new UniversalUserCandidateAddress(row[NUMBER], row[STREET], row[CITY], row[REGION], row[POSTAL],
			row[COUNTRY], new Point2D.Double(Double.parseDouble(row[X]), Double.parseDouble(row[Y])), row[SRS],
			precision);
	}

	private static int maxCandidates(String value)
	{
		try
		{
			return value == null ? Integer.MAX_VALUE : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return Integer.MAX_VALUE; // "ALL"
		}
	}

	private static List<String[]> readList(String serverUrl) throws IOException
	{
		if (serverUrl == null || serverUrl.trim().length() == 0)
			throw new IOException("No address list configured");
		serverUrl = serverUrl.trim();
		InputStream in = new URL(serverUrl).openStream();
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().length() == 0 || line.trim().startsWith("#"))
					continue;
				String[] row = line.split(";", -1);
				if (row.length != SRS + 1)
					throw new IOException("Bad address line: " + line);
				for (int i = 0; i < row.length; ++i)
					row[i] = row[i].trim();
				rows.add(row);
			}
		}
		finally
		{
			reader.close();
		}
		return rows;
	}

	/** Lower case, without accents, punctuation as single spaces. */
	private static String norm(String s)
	{
		if (s == null)
			return "";
		String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}

	private static String nullToEmpty(String s)
	{
		return s == null ? "" : s;
	}

	private static boolean isTrue(String value)
	{
		return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1")
			|| value.trim().equalsIgnoreCase("yes") || value.trim().equalsIgnoreCase("on"));
	}
}
