/*
 * Guesses the layout of a parsed CSV file: whether its first row is a header, which columns hold
 * in-range numbers on every data row, and which decimal mark the numbers use. The mark and its
 * settled flag live in per-thread state in ExternalDataUtils, and once the flag is set no further
 * cell changes the mark.
 */
package com.obbelio.map.externaldata;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternalDataCSVUtils {

	private static final Log log = LogFactory.getLog(ExternalDataCSVUtils.class);
	
	public static boolean isBetween(double x, int min, int max ){
		return x >= min && x <= max;
	}
	
	/**
	 * Two or more cells that parse as numbers, after commas become dots, mark a data row, so
	 * "45,2;7,1;x" is data while "lat;lon" and an empty row count as a header.
	 */
	public static boolean hasHeader(String[] header) {
		boolean isFound = true;
		int i = 0;
		for (String s: header) {
			if (ExternalDataCSVUtils.isNumeric(ExternalDataCSVUtils.replaceAllComa(s))) {
				i++;
			}
		}
		if (i >= 2) {
			isFound = false;
		}
		return isFound;
	}
	
	/**
	 * Counts, for each column of the widest row, the rows from start whose cell is a number within
	 * min and max inclusive; a row too short for a column adds nothing to it. Until the mark is
	 * settled, each numeric cell, taken as written, overwrites it.
	 */
	public static int[] findNumericCol(List<String[]> lines, int start, int min, int max) {
		int maxCols = 0;
		for (String[] line: lines) {
			maxCols = Math.max(maxCols, line.length);
		}
		int[] countList = new int[maxCols];
		String number;
		for (int i = start; i < lines.size(); i++) {
			for (int col = 0; col < lines.get(i).length; col++) {
				number = ExternalDataCSVUtils.replaceAllComa(lines.get(i)[col]);
				if (ExternalDataCSVUtils.isNumeric(number)) {
					if (ExternalDataCSVUtils.isBetween(Double.parseDouble(number), min, max)) {
						countList[col] += 1;
					}
					if (!ExternalDataUtils.isIsDecSepFound()) {
						ExternalDataUtils.setDecSep(ExternalDataCSVUtils.getDecimalSymbol(lines.get(i)[col]));
					}
				}
			}
		}
		return countList;
	}
	
	/**
	 * Takes the first column whose count equals lineCount, meaning every data row held an in-range
	 * number, or -1 if there is none.
	 */
	public static int findLatitude(int[] numbers, int lineCount) {
		int i = 0;
		for (int count: numbers) {
			if (count == lineCount) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static int findLongitude(int[] numbers, int lineCount, int yIndex) {
		int i = 0;
		for (int count: numbers) {
			if (count == lineCount && i != yIndex) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static String replaceAllComa(String s) {
		if (s.indexOf(',') > -1) {
			s = s.replace(',', '.');
		}
		return s;
	}
	
	/**
	 * Returns at the first numeric cell once the mark is settled, otherwise the mark of the last
	 * numeric cell, or '?' when there is none.
	 */
	public static char verifyDecimalSeparator(List<String[]> lines) {
		char sep = '?';
		for (String[] line: lines) {
			for (String s: line) {
				if (ExternalDataCSVUtils.isNumeric(s)) {
					sep = ExternalDataCSVUtils.getDecimalSymbol(s);
					if(ExternalDataUtils.isIsDecSepFound()) {
						return sep;
					}
				}
			}
		}
		return sep;
	}
	
	/**
	 * A string is numeric only if the locale's parser consumes all of it, so "12abc" stops at
	 * index 2 and fails; an empty string leaves the index at 0 and passes.
	 */
	public static boolean isNumericCanada(String s) {
		NumberFormat formatter = NumberFormat.getInstance(Locale.CANADA);
		ParsePosition pos = new ParsePosition(0);
		formatter.parse(s, pos);
		return (s.length() == pos.getIndex());
	}
	
	public static boolean isNumericGermany(String s) {
		NumberFormat formatter = NumberFormat.getInstance(Locale.GERMANY);
		ParsePosition pos = new ParsePosition(0);
		formatter.parse(s, pos);
		return (s.length() == pos.getIndex());
	}
	
	public static boolean isNumeric(String s) {
		return (ExternalDataCSVUtils.isNumericCanada(s) || ExternalDataCSVUtils.isNumericGermany(s));
	}
	
	public static char getDecimalSymbol(String s) {
		if (ExternalDataCSVUtils.isNumeric(s)) {
			// With both marks present the later one is the decimal mark and the flag is settled,
			// so "1,234.5" gives '.' and "1.234,5" gives ','. A single mark leaves the flag unset,
			// so later cells may still replace it.
			if (s.indexOf(',') > -1 && s.indexOf('.') > -1) {
				ExternalDataUtils.setIsDecSepFound(true);
				return ((s.indexOf(',') > s.indexOf('.')) ? ',' : '.');
			} else if (s.indexOf(',') > -1) {
				return ',';
			} else if (s.indexOf('.') > -1) {
				return '.';
			} else {
				return '?';
			}
		}
		return '?';
	}
	
}
