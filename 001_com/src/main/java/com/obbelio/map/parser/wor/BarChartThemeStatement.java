/*
 * Parses a bar-chart Shade statement into a BarChartTheme, reusing the shade clause parsers it
 * inherits and adding bar type, frame and width clauses. parse first checks the current line for
 * the word bar and then requires the Shade keyword. The clauses are read in a fixed order, and
 * each optional one rewinds to the latest mark when its keyword is absent, so reordering the calls
 * changes what matches.
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.ThemeLayer;

import java.io.IOException;
import java.io.Reader;

public class BarChartThemeStatement extends ShadeStatement {
	@java.lang.Override
	public ThemeLayer parse(Reader reader) throws Exception {
		BarChartTheme barChartTheme = null;
		if (lookup(reader)) {
			barChartTheme = new BarChartTheme();
			assertTrue("Shade".equalsIgnoreCase(nextToken(reader)));
			reader.mark(256);
			parseWindowID(reader,barChartTheme);
			parseLayer(reader, barChartTheme);
			parseWith(reader, barChartTheme);
			parseType(reader, barChartTheme);
			parseSize(reader, barChartTheme);
			parseBorder(reader,barChartTheme);
			parseFrame(reader,barChartTheme);
			parseWidth(reader,barChartTheme);
			parsePosition(reader, barChartTheme);
			parseStyle(reader, barChartTheme);
		} else {
			throw new Exception("not a barchart theme declaration");
		}
		barChartTheme.getStyleBrush(0);
		return barChartTheme;

	}

	/**
	 * Accepts "bar" optionally followed by "normalized", or "stacked bar" optionally followed by
	 * "fixed". When the optional word is absent, the reset puts back the token that was read
	 * instead. Any other first token throws.
	 */
	public void parseType(Reader reader, BarChartTheme theme) throws Exception {
		String token = nextToken(reader);
		if ("bar".equalsIgnoreCase(token)) {
			reader.mark(256);
			theme.setNormalized("normalized".equalsIgnoreCase(nextToken(reader)));
			if (!theme.getNormalized())
				reader.reset();
		} else if ("stacked".equalsIgnoreCase(token)) {
			assertTrue("bar".equalsIgnoreCase(nextToken(reader)));
			theme.setStacked(true);
			reader.mark(256);
			theme.setFixedSize("fixed".equalsIgnoreCase(nextToken(reader)));
			if (!theme.getFixedSize())
				reader.reset();
		} else {
			throw new Exception("Unknown bar chart thematic");
		}
		reader.mark(256);
	}

	// Scans the current line for the word "bar" surrounded by whitespace,
	// then rewinds the reader to its mark.
	public boolean lookup(Reader reader) throws IOException {
		// Keeps the last five characters and matches whitespace, b, a, r, whitespace, stopping at
		// a newline or the end of the stream. The zero starting values are not whitespace, so
		// "bar" at the very start does not match. Both outcomes rewind to the caller's mark.
		char fourthLast, thirdLast, secondLast, last;
		char current;
		fourthLast = thirdLast = secondLast = last = current = 0;
		while (true) {
			if (ignoreChar(fourthLast) && thirdLast == 'b' && secondLast == 'a' && last == 'r' && ignoreChar(current)) {
				reader.reset();
				return true;
			}
			if (current == '\n')
				break;
			fourthLast = thirdLast;
			thirdLast = secondLast;
			secondLast = last;
			last = current;
			int next = reader.read();
			if (next == -1)
				break;
			current = (char) next;
		}
		reader.reset();
		return false;
	}

	void parseFrame(Reader reader, BarChartTheme theme) throws Exception {
		reader.mark(256);
		String token = nextToken(reader);
		if (!"Frame".equalsIgnoreCase(token)) {
			reader.reset();
			return;
		}
		// If no Brush follows, parseBrush rewinds to the mark set above, so Frame is also unread
		// and a null brush is stored.
		Brush brush = parseBrush(reader);
		theme.setFrameBrush(brush);
	}

	void parseWidth(Reader reader, BarChartTheme theme) throws Exception {
		reader.mark(256);
		String token = nextToken(reader);
		if (!"Width".equalsIgnoreCase(token)) {
			reader.reset();
			return;
		}
		token = nextToken(reader);
		double d = Double.valueOf(token).doubleValue();
		theme.setWidth(d);
		reader.mark(256);
		// When no Units keyword follows, parseUnits resets to the mark set just after the number.
		String units = parseUnits(reader);
		if (units != null) {
			theme.setWidthUnit(units);
		}
	}
}
