package com.obbelio.map.parser.wor;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.ThemeLayer;

import java.io.Reader;
import java.util.StringTokenizer;

/**
 * Abstract class for all shade statements
 * 
 */
abstract class ShadeStatement extends AbstractStatement {

	/**
	 * Constructor
	 */
	public ShadeStatement() {		
		super();
	}
	
	public abstract ThemeLayer parse(Reader reader) throws Exception;

	
	/**
	 * This method parses the Window Id.
	 * For example:
	 *     Window 193
	 * @throws Exception
	 */
	void parseWindowID(Reader reader, ThemeLayer theme) throws Exception {
		// Each optional clause relies on the caller having called mark() before this method,
		// because a missing keyword is undone with reset() to that mark.
		String token = nextToken(reader);
		if ("Window".equalsIgnoreCase(token)) {
			theme.setWindow(nextToken(reader));
			// Re-mark after the consumed clause so the next optional parser resets to here and not
			// to before "Window".
			reader.mark(256);
		} else {
			reader.reset();
		}
	}

	/**
	 * This method parses the name of layer from which the data is being shaded.
	 * 
	 * For example:
     *     From Olives
     *     From Selection    <-- not supported
	 * 
	 * @param reader
	 * @param theme
	 * @throws Exception
	 */
	void parseLayer(Reader reader, ThemeLayer theme) throws Exception {
		String token = nextToken(reader);
		// Only a numeric layer reference is accepted; any other token, including "Selection",
		// throws.
		if (isNumeric(token)) {
			// A numeric layer reference is accepted and otherwise ignored
			return;
		} else {
			if ("Selection".equals(token)) {
				throw new Exception("BarChartTheme on selection is not supported");
			} else {
				throw new Exception("BarChartTheme on layer_name " + token 
						+ " is not supported");
			}
		}
	}

	/**
	 * This method parses a column list specifying which columns from the layer to 
	 * use in plotting.
	 * 
	 * For example:
     *     With LU_CODE, GCAL
	 * 
	 * @param reader
	 * @param theme
	 * @throws Exception
	 */
	void parseWith(Reader reader, ThemeLayer theme) throws Exception {
		String token = nextToken(reader);
		if (!"With".equalsIgnoreCase(token)) {
			throw new Exception("No With clause found");
		}
		// Mark before the column token so a later reset never falls back to before "With".
		reader.mark(256);
		token = nextToken(reader);
		// Each comma-separated piece becomes a theme column, in order; empty pieces are skipped,
		// so a token with no column name fails the assertion.
		StringTokenizer st = new StringTokenizer(token, ",");
		assertTrue(st.hasMoreTokens());
		while (st.hasMoreTokens()) {
			theme.addThemeColumn(st.nextToken());
		}
		reader.mark(256);
		
	}

	/**
	 * This method parses a clause specifying Max Size for the bars
	 * For example:
     *     Max Size 12.0 Units "in" At Value 100 Vary Size By "GCAL"
     *     
     * The "Units", "At Value" and "Vary Size By" clauses are optional.
	 * @param reader
	 * @param theme
	 */
	void parseSize(Reader reader, SymbolTheme theme) throws Exception {
		// This method will set the corresponding fields of theme
		
		reader.mark(256);
		String token = nextToken(reader);
		if (!"Max".equalsIgnoreCase(token)) {
			// With no "Max" clause, reset() pushes the token back so the next clause parser sees
			// it.
			reader.reset();
			return;
		} else {
			token = nextToken(reader);
			if (!"Size".equalsIgnoreCase(token)) {
				throw new Exception("Parse error in [Max Size ...] clause");
			}
			token = nextToken(reader, ' ');
			// A non-numeric size throws NumberFormatException and aborts the statement.
			double maxSize = Double.valueOf(token).doubleValue();
			theme.setMaxSize(maxSize);
		}

		// Optional "Units" clause
		reader.mark(256);
		String units = parseUnits(reader);
		if (units != null) {
			theme.setMaxSizeUnits(units);
		}
		
		// Continue with the optional At Value / Vary Size By clauses
		parseAtValue(reader, theme);
	}

	/**
	 * This method will parse the At Value clause if present on the input stream.
	 * 
	 * For example:
     *     At Value 100
     * 
	 * @param reader
	 * @param theme
	 */
	void parseAtValue(Reader reader, SymbolTheme theme) throws Exception {
		String token = nextToken(reader);
		// "Vary Size By" is tried whether or not an "At Value" clause is present.
		if (!"At".equalsIgnoreCase(token)) {
			reader.reset();
			parseVarySizeBy(reader, theme);
			return;
		} else {
			token = nextToken(reader);
			if (!"Value".equalsIgnoreCase(token)) {
				throw new Exception("Parse error in [At Value ...]clause");
			}
			token = nextToken(reader);
			double value = Double.valueOf(token).doubleValue();
			theme.setAtValue(value);
			// The mark after the value lets parseVarySizeBy reset to here when it is absent.
			reader.mark(256);
		}
		
		// Handle possible Vary Size by...clause
		parseVarySizeBy(reader, theme);
		
	}

	/**
	 * This method will parse the Vary Size by clause if it present on the input stream.
	 * 
     *     Vary Size By "GCAL"
     * 
	 * @param reader
	 * @param theme
	 */
	void parseVarySizeBy(Reader reader, SymbolTheme theme) throws Exception {
		String token = nextToken(reader);
		if (!"Vary".equalsIgnoreCase(token)) {
			reader.reset();
			return;
		} else {
			token = nextToken(reader);
			if (!"Size".equalsIgnoreCase(token)) {
				throw new Exception("Parse error in [Vary Size By ...]clause");
			}
			token = nextToken(reader);
			if (!"By".equalsIgnoreCase(token)) {
				throw new Exception("Parse error in [Vary Size By ...]clause");
			}
			token = parseString(reader);
			theme.setVarySizeBy(token);
			reader.mark(256);
		}
	}

	/*
	 * This method will parse the Border clause(pen statement) if present on the 
	 * input stream.
	 * 
	 * For example:
	 *    Border ( 1 , 2 , 0 )
	 * 
	 */
	void parseBorder(Reader reader, SymbolTheme theme) throws Exception {
		String token = nextToken(reader);
		if (!"Border".equalsIgnoreCase(token)) {
			reader.reset();
			return;
		} else {
			Pen pen = parsePen(reader);
			theme.setBorderPen(pen);
			reader.mark(256);
		}
	}

	/**
	 * This method will parse the Position clause of the ShadeByLabel or ShadeXY
	 * statement.
	 * 
	 * For example:
	 *    Position Center
	 *    Position Below Top
	 * 
	 * @param reader
	 * @param theme
	 */
	void parsePosition(Reader reader, SymbolTheme theme) throws Exception {
		String token = nextToken(reader);
		if (!"Position".equalsIgnoreCase(token)) {
			reader.reset();
			return;
		} 

		token = nextToken(reader);
		
		// An optional second word (above, below or center) may follow
		reader.mark(256);
		String position = token;
		token = nextToken(reader);
		try {
			if ("above".equalsIgnoreCase(token) || "below".equalsIgnoreCase(token) || "center".equalsIgnoreCase(token)) {
				position += " " + token; 
			} else {
				reader.reset();
				return;
			}
		} finally {
			// Runs on the early return too, so the first word is always stored.
			theme.setPosition(position);
		}
		reader.mark(256);
	}

	/**
	 * This method will parse the Style clause (Brush statement) if present on the
	 * input stream.
	 * 
	 * For example:
	 *    Style MapInfo Vector ( 2, 2, 14)
	 * 
	 * @param reader
	 * @param theme
	 */
	void parseStyle(Reader reader, SymbolTheme theme) throws Exception {
		String token = nextToken(reader);
		if (!"Style".equalsIgnoreCase(token)) {
			reader.reset();
			return;
		} 

		parseBrushList(reader, theme);
	}

	/**
	 * This method parses a list of brushes.
	 * 
	 * For example:
	 *      Style MapInfo Vector (2, 2, 14)
	 *      Style MapInfo Cartographic (36, 97, 16777215) , MapInfo Symbols (160, 13, 0), MapInfo Vector (2, 8, 41)
	 * 
	 * @param reader
	 * @param theme
	 */
	void parseBrushList(Reader reader, SymbolTheme theme) throws Exception {
		String s;
		// Keep parsing brushes while the following token starts with a comma; the mark before each
		// look-ahead lets the final non-comma token be pushed back.
		do {
			Brush brush = parseBrush(reader);
			theme.addStyleBrush(brush);
			reader.mark(256);
			s = nextToken(reader);
		} while (s.startsWith(","));
		reader.reset();
	}
	
	
}
