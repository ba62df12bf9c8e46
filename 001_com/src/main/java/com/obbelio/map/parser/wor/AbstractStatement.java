/*
 * Shared token readers and clause parsers that subclasses use to read workspace statement text
 * from a Reader that supports mark and reset. Each clause parser reads its keyword, returns null
 * after reset() when it does not match, and otherwise consumes the clause and marks just past it
 * with a 256-character read-ahead limit. parseSymbol, parseLine and parseFont set their own mark
 * before reading the keyword. parsePen, parseBrush and parseUnits rewind to whatever mark the
 * caller left, so callers must set one first.
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStatement {
	private static Log log = LogFactory.getLog(AbstractStatement.class);

	/**
	 * Skips leading spaces, tabs, CR and LF, then collects characters up to the next such
	 * character or the end of the stream. The whitespace that ends the token is consumed and not
	 * returned, so for "  Shade 1" it returns "Shade" and leaves the reader at "1".
	 */
	public static String nextToken(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer(32);
		char c = (char) reader.read();
		do {
			if (ignoreChar(c)) {
				c = (char) reader.read();
				continue;
			}
			sb.setLength(0);
			do {
				sb.append(c);
				int i = reader.read();
				if (i == -1)
					return sb.toString();
				c = (char) i;
			} while (!ignoreChar(c));
			return sb.toString();
		} while (c != -1);
		return null;
	}

	/**
	 * Collects everything before the delimiter, which is consumed but not returned. At the end of
	 * the stream it returns what it has, possibly an empty string; for "2,16777215)" with ',' it
	 * returns "2".
	 */
	public static String nextToken(Reader reader, char delim) throws IOException {
		StringBuffer sb = new StringBuffer(32);
		while (true) {
			int i = reader.read();
			if (i == -1) {
				return sb.toString();
			}
			char c = (char) i;
			if (c == delim) {
				return sb.toString();
			}
			sb.append(c);
		}
	}

	public static boolean ignoreChar(char c) {
		if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
			return true;
		}
		return false;
	}

	/**
	 * Skips to the first double quote, then collects text up to the closing quote, turning a
	 * doubled quote into one literal quote, so "a""b" yields a"b. The peek after a quote uses
	 * mark(8) and reset, which leaves the next character unread but replaces any mark the caller
	 * had set. If no quote appears before the end of the stream, the result is empty.
	 */
	public static String parseString(Reader reader) throws IOException {
		StringBuffer text = new StringBuffer();
		char c;
		int i;
		for (i = reader.read(); i != '"' && i != -1; i = reader.read());
		while (i != -1 && (i = reader.read()) != -1) {
			c = (char) i;
			if (c != '"') {
				text.append(c);
				continue;
			}
			reader.mark(8);
			char c2 = (char) reader.read();
			if (c2 != '"') {
				reader.reset();
				break;
			}
			text.append('"');
		}
		return text.toString();
	}

	boolean isNumeric(String s) {
		try {
			Double.valueOf(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void assertTrue(boolean b) throws Exception {
		if (!b) {
			throw new Exception("Assertion failed");
		}
		return;
	}

	String parseUnits(Reader reader) throws Exception {
		// If the token is not Units, the reader goes back to the caller's mark. Otherwise the
		// quoted unit name is returned and a new mark is set after it.
		String token = nextToken(reader).trim();
		if (!"Units".equalsIgnoreCase(token)) {
			reader.reset();
			return null;
		}
		token = parseString(reader);
		reader.mark(256);
		return token;
	}

	/**
	 * Parse a pen
	 * 
	 * @return Pen the parsed Pen object
	 * @exception Exception
	 */
	public Pen parsePen(Reader reader) throws Exception {
		String s;
		// Reading up to '(' lets "Pen (1,2,0)" yield "Pen" after trimming. The new mark is set
		// only after ')' is consumed, so a later reset lands past this clause.
		String token = nextToken(reader, '(').trim();
		if (!"Pen".equalsIgnoreCase(token)) {
			reader.reset();
			return null;
		}
		s = nextToken(reader, ',').trim();
		int thickness = Integer.parseInt(s);
		s = nextToken(reader, ',').trim();
		int pattern = Integer.parseInt(s);
		s = nextToken(reader, ')').trim();
		reader.mark(256);
		int color = Integer.parseInt(s);
		return new Pen(thickness, pattern, color);
	}

	/**
	 * Parse a brush.
	 * 
	 * @return Brush the parsed Brush object
	 * @exception Exception
	 */
	public static Brush parseBrush(Reader reader) throws Exception {
		String s;
		// Stays -1 when the brush has only two arguments.
		int bgcolor = -1;
		String token = nextToken(reader, '(').trim();
		if (!"Brush".equalsIgnoreCase(token)) {
			reader.reset();
			return null;
		}
		s = nextToken(reader, ',').trim();
		int pattern = Integer.parseInt(s);
		// Marks after the pattern so that, when the text up to ')' holds a comma, the reader can
		// return here and split it. For "Brush (2,16777215,0)" the pattern is 2, the text
		// "16777215,0" contains a comma, and the reread gives fgcolor 16777215 and bgcolor 0.
		reader.mark(256);
		s = nextToken(reader, ')').trim();
		int fgcolor;
		if (s.indexOf(',') == -1) {
			fgcolor = Integer.parseInt(s);
		} else {
			reader.reset();
			s = nextToken(reader, ',').trim();
			fgcolor = Integer.parseInt(s);
			s = nextToken(reader, ')').trim();
			reader.mark(256);
			bgcolor = Integer.parseInt(s);
		}
		return new Brush(pattern, fgcolor, bgcolor);
	}

	/**
	 * Parse a Symbol
	 * 
	 * @return Symbol the parsed Symbol object
	 * @exception Exception
	 */
	public static Symbol parseSymbol(Reader reader) throws Exception {
		String s;
		reader.mark(256);
		String token = nextToken(reader, '(').trim();
		if (!"Symbol".equalsIgnoreCase(token)) {
			reader.reset();
			return null;
		}
		// The argument count selects the form: 3 for a shape, 4 for a bitmap file, 6 for a font
		// symbol. Any other count returns null with only "Symbol(" consumed. Commas after ')' on
		// the same line are counted too.
		int params = countTokens(reader);
		reader.mark(256);
		if (params == 3) {
			// Symbol( Shape , Color , Size )
			int size = -1;
			s = nextToken(reader, ',').trim();
			int shape = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ',').trim();
			int color = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ')').trim();
			size = Integer.parseInt(s);
			return new Symbol(shape, color, size);
		} else if (params == 4) {
			String fileName;
			// Custom bitmap symbol: Symbol( "file name" , Color , Size ,
			// Custom Style )
			s = nextToken(reader, ',').trim();
			// Strips the first and last characters, which are the quotes around the file name.
			fileName = s.substring(1, s.length() - 1);
			reader.mark(256);
			s = nextToken(reader, ',').trim();
			int color = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ',').trim();
			int size = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ')').trim();
			int customStyle = Integer.parseInt(s);
			Symbol symbol = new Symbol();
			symbol.setBitmapName(fileName);
			symbol.setColor(color);
			symbol.setSize(size);
			symbol.setCustomStyle(customStyle);
			return symbol;
		} else if (params == 6) {
			String fontDescription;
			int fontStyle;
			// Font symbol: Symbol( Shape , Color , Size , Font Name ,
			// Font Style , Rotation )
			s = nextToken(reader, ',').trim();
			int shape = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ',').trim();
			int color = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ',').trim();
			int size = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ',').trim();
			fontDescription = s;
			reader.mark(256);
			s = nextToken(reader, ',').trim();
			fontStyle = Integer.parseInt(s);
			reader.mark(256);
			s = nextToken(reader, ')').trim();
			int rotation = Integer.parseInt(s);
			Font font = new Font(fontDescription, fontStyle, rotation);
			return new Symbol(shape, color, size, font, fontStyle);
		}
		return null;
	}

	/**
	 * Parse a line
	 * 
	 * @return Line the parsed Line object
	 * @exception Exception
	 */
	public Line parseLine(Reader reader) throws Exception {
		String s;
		// Because it marks first, a non-Line token rewinds to just before that token.
		reader.mark(256);
		String token = nextToken(reader, '(').trim();
		if (!"Line".equalsIgnoreCase(token)) {
			reader.reset();
			return null;
		}
		s = nextToken(reader, ',').trim();
		int thickness = Integer.parseInt(s);
		s = nextToken(reader, ',').trim();
		int pattern = Integer.parseInt(s);
		s = nextToken(reader, ')').trim();
		reader.mark(256);
		int color = Integer.parseInt(s);
		log.debug("thickness=" + thickness + "'" + "pattern=" + pattern + "," + "color=" + color);
		return new Line(thickness, pattern, color);
	}

	/**
	 * Parse a font
	 * 
	 * @return Font the parsed Font object
	 * @exception Exception
	 */
	public static Font parseFont(Reader reader) throws Exception {
		String s;
		reader.mark(256);
		String token = nextToken(reader, '(').trim();
		if (!"Font".equalsIgnoreCase(token)) {
			reader.reset();
			return null;
		}
		// Four arguments give name, style, size and foreground color, and five add a background
		// color; any other count returns null. The name keeps any quotes it has.
		int param = countTokens(reader);
		reader.mark(256);
		if (param == 4) {
			String description;
			int style, size, forecolor;
			s = nextToken(reader, ',').trim();
			description = s;
			s = nextToken(reader, ',').trim();
			style = Integer.parseInt(s);
			s = nextToken(reader, ',').trim();
			size = Integer.parseInt(s);
			s = nextToken(reader, ')').trim();
			reader.mark(256);
			forecolor = Integer.parseInt(s);
			log.debug("description=" + description + "," + "style=" + style + "," + "size=" + size + "," + "forecolor="
					+ forecolor);
			return new Font(description, style, size, forecolor);
		} else if (param == 5) {
			String description;
			int style, size, forecolor, backcolor;
			s = nextToken(reader, ',').trim();
			description = s;
			s = nextToken(reader, ',').trim();
			style = Integer.parseInt(s);
			s = nextToken(reader, ',').trim();
			size = Integer.parseInt(s);
			s = nextToken(reader, ',').trim();
			forecolor = Integer.parseInt(s);
			s = nextToken(reader, ')').trim();
			reader.mark(256);
			backcolor = Integer.parseInt(s);
			log.debug("description=" + description + "," + "style=" + style + "," + "size=" + size + "," + "forecolor="
					+ forecolor + "," + "backcolor=" + backcolor);
			return new Font(description, style, size, forecolor, backcolor);
		}
		return null;
	}

	/**
	 * Reads to the next newline, counts the comma-separated pieces and resets to its own mark,
	 * which replaces the caller's. For "35,0,12)" it returns 3. A read error is logged and gives a
	 * count of zero.
	 */
	private static int countTokens(Reader reader) throws Exception {
		reader.mark(256);
		String toString = "";
		try {
			toString = nextToken(reader, '\n');
		} catch (Exception e) {
			log.error("coutTokens()" + e);
		}
		StringTokenizer st = new StringTokenizer(toString, ",");
		reader.reset();
		return st.countTokens();

	}
}
