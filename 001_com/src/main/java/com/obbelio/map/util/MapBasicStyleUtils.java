package com.obbelio.map.util;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.parser.wor.AbstractStatement;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a MapBasic style clause (Pen, Brush, Symbol, Line, Font) anywhere in a line, such as
 * "Pen (1,2,0) Brush (2,16777215,0)", and parses it with the .wor statement parsers. Each parse
 * method gives null when the line holds no clause of its kind, and throws
 * IllegalArgumentException when the clause is malformed.
 */
public class MapBasicStyleUtils {

	/** The statement parsers; pen and line parsing are instance methods. */
	private static final AbstractStatement PARSER = new AbstractStatement() {
	};

	public static Pen parsePen(String line) {
		Reader reader = clause("Pen", line);
		try {
			return reader == null ? null : PARSER.parsePen(reader);
		} catch (Exception e) {
			throw malformed(line, e);
		}
	}

	public static Brush parseBrush(String line) {
		Reader reader = clause("Brush", line);
		try {
			return reader == null ? null : AbstractStatement.parseBrush(reader);
		} catch (Exception e) {
			throw malformed(line, e);
		}
	}

	public static Symbol parseSymbol(String line) {
		Reader reader = clause("Symbol", line);
		try {
			return reader == null ? null : AbstractStatement.parseSymbol(reader);
		} catch (Exception e) {
			throw malformed(line, e);
		}
	}

	public static Line parseLine(String line) {
		Reader reader = clause("Line", line);
		try {
			return reader == null ? null : PARSER.parseLine(reader);
		} catch (Exception e) {
			throw malformed(line, e);
		}
	}

	public static Font parseFont(String line) {
		Reader reader = clause("Font", line);
		try {
			return reader == null ? null : AbstractStatement.parseFont(reader);
		} catch (Exception e) {
			throw malformed(line, e);
		}
	}

	/**
	 * Reads the value of an "Alpha n" line, e.g. "Alpha 128" gives 128.
	 */
	public static int parseAlpha(String line) {
		Matcher m = Pattern.compile("(?i)\\bAlpha\\s+(-?\\d+)").matcher(line);
		if (!m.find()) {
			throw new IllegalArgumentException("No alpha value in: " + line);
		}
		return Integer.parseInt(m.group(1));
	}

	/**
	 * A reader over the clause alone, from its keyword to its closing parenthesis, or null if the
	 * line has no such clause. The statement parsers count the fields up to the end of the line, so
	 * the text after the clause is left out.
	 */
	private static Reader clause(String keyword, String line) {
		if (line == null) {
			return null;
		}
		Matcher m = Pattern.compile("(?i)\\b" + keyword + "\\s*\\(").matcher(line);
		if (!m.find()) {
			return null;
		}
		int end = line.indexOf(')', m.end());
		String text = end == -1 ? line.substring(m.start()) : line.substring(m.start(), end + 1);
		return new BufferedReader(new StringReader(text));
	}

	private static IllegalArgumentException malformed(String line, Exception e) {
		return new IllegalArgumentException("Malformed MapBasic style: " + line, e);
	}
}
