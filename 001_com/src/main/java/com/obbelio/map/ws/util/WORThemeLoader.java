/*
 * Turns one shade statement from workspace text, together with the lines after it, into a theme
 * layer, inserts it into the workspace geoset at the themed table's index and builds it on the
 * MapJ map. The public load feeds the first line to readShadeWor, which picks the theme kind from
 * keywords in that line (ranges, graduated, values, density, else a bar or pie chart statement).
 * It then calls that kind's header parser and body reader, and finally the private load, which
 * re-resolves the parent, runs the matching builder and adds a transparent override. Brush, Pen,
 * Line and Symbol clauses are filled by small helpers from comma-separated integers. Body readers
 * stop at a line starting with Set Map, shade, Browse or Layer, some also at create cartographic
 * legend, and hand that line back.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.loader.BarChartThemeBuilder;
import com.obbelio.map.loader.GradSymbolBuilder;
import com.obbelio.map.loader.IndividualValueBuilder;
import com.obbelio.map.loader.PieChartThemeBuilder;
import com.obbelio.map.loader.RangedThemeBuilder;
import com.obbelio.map.loader.ThematicBuilder;
import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThematicNotSupported;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.parser.wor.BarChartThemeStatement;
import com.obbelio.map.parser.wor.PieChartThemeStatement;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WORThemeLoader {

	private static final Log log = LogFactory.getLog(WORThemeLoader.class);
	/**
	 * Gives access to the workspace geoset, where the theme is inserted and its parent looked up,
	 * and to the MapJ map, where the builders and the transparent override act.
	 */
	private MapWrapper mapWrapper;

	public WORThemeLoader(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	/**
	 * The first line of conf must be the shade statement. layerID is the ID of the table layer
	 * being themed.
	 */
	public void load(String conf, String layerID) throws Exception {
		// readShadeWor's return value, the line that would start the next statement, is dropped
		// here, so one call handles only the first shade block in conf. An empty conf yields a
		// null first line, which fails in readShadeWor's keyword checks.
		StringReader sr = new StringReader(conf);
		BufferedReader br = new BufferedReader(sr);
		readShadeWor(br.readLine(), br, layerID);

	}

	/**
	 * The table must already be in the geoset and be a TableLayer, or the cast fails. After the
	 * theme is inserted and built, lines are skipped until one starts with Set Map, shade, Browse
	 * or Layer. That line is returned, or null at end of input.
	 */
	private String readShadeWor(String newLine, BufferedReader reader, String layerID)
			throws Exception {

		ThemeLayer theme = null;

		TableLayer table = (TableLayer) mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
		int tableIndex = mapWrapper.getWorkspace().getGeoset().getIndex(table);
		// also known as theme column
		String with = this.getThematicWith(newLine);
		// A null means getThematicWith could not cut the column out of the line; this is only
		// logged and parsing goes on with a null column.
		if (with == null) {
			log.debug("WorkspaceSomethingNotFoundInTheWorkspaceException: " + newLine);
		}
		// "with" appears to contains an expression
		if (with != null && this.detectExpressionColumn(with)) {
			// A column such as Pop/Area is refused as an expression; only a plain column name gets
			// a theme.
			throw new RuntimeException("Parser error on table" + table.getName() + " " + with);
		}

		// à partir de la ligne du Shade (contenant le « Shade »), créer le
		// thématique correspondant.
		if (newLine.toLowerCase().indexOf(" ranges") != -1) {
			// Keywords are tested in this order, so a line holding both " ranges" and " values"
			// becomes a ranged theme. parseRanged reads apply, use and the style from the shade
			// line; parseReadRanged then consumes the range lines and returns the line that
			// stopped it.
			RangedTheme ranged = new RangedTheme();
			this.parseRanged(ranged, newLine, with, table, tableIndex);
			theme = ranged;
			newLine = this.parseReadRanged(ranged, reader);
		} else if (newLine.toLowerCase().indexOf(" graduated") != -1) {
			// Graduated symbols take all their settings from the shade line itself; no body lines
			// are read for them.
			GradSymbol gs = new GradSymbol();
			this.parseGradSymbol(gs, newLine, with, table, tableIndex);
			theme = gs;
		} else if (newLine.toLowerCase().indexOf(" values") != -1) {
			IndividualValue individualValue = new IndividualValue();
			this.parseIndividualValue(individualValue, newLine, with, table, tableIndex);
			// parseReadIndividualValue expects its first body line to be passed in, so the line
			// after the header is read here before the call.
			newLine = this.readLine(reader);
			theme = individualValue;
			newLine = this.parseReadIndividualValue(individualValue, reader, newLine);
		} else if (newLine.toLowerCase().indexOf(" density ") != -1) {

			// Dot density is not built: its lines are gathered into the declaration for the error
			// message, and the exception below always follows, so nothing is inserted into the
			// geoset.
			ThematicNotSupported thematicNotSupported = new ThematicNotSupported("Dot Density");
			newLine = this.parseThematicNotSupported(thematicNotSupported, reader, newLine);
			theme = thematicNotSupported;
			throw new RuntimeException("Parser error (ThematicDotDensityParserException) on table"
					+ table.getName() + " " + thematicNotSupported.getDeclaration());

		} else {
			// Chart statements work on the reader directly; this sets a fresh mark at the current
			// position before the chart statement lookups run.
			reader.mark(0);
			reader.reset();
			BarChartThemeStatement barChartThemeStatement = new BarChartThemeStatement();
			PieChartThemeStatement pieChartThemeStatement = new PieChartThemeStatement();
			if (barChartThemeStatement.lookup(reader)) {
				theme = barChartThemeStatement.parse(reader);
			} else if (pieChartThemeStatement.lookup(reader)) {
				theme = pieChartThemeStatement.parse(reader);
			} else {
				log.debug("Workspace parser exception: " + newLine);
			}

			// Ranged, graduated and individual-value themes get their parent in their header
			// parsers; chart themes get it here.
			theme.setParent(table);

		}
		// Insertion at the table's index comes before load because load resolves the parent by
		// asking the geoset about this theme.
		mapWrapper.getWorkspace().getGeoset().insertLayerAt(theme, tableIndex);
		this.load(theme);
		newLine = this.readLine(reader);

		while (newLine != null) {

			newLine = newLine.trim();

			// The four prefixes are matched case-sensitively on the trimmed line, so only a
			// lowercase shade counts.
			if (newLine.indexOf("Set Map") == 0) {

				return newLine;

			} else if (newLine.indexOf("shade") == 0) { // NB table is already
														// set.

				return newLine;

			} else if (newLine.indexOf("Browse") == 0) {

				return newLine;

			} else if (newLine.indexOf("Layer") == 0) {

				return newLine;
			}
			newLine = this.readLine(reader);

		}
		return null;

	}

	/**
	 * Marks before each read with a 256-character read-ahead limit, so a later reset can return to
	 * the start of this line as long as no more than that has been read since.
	 */
	private String readLine(BufferedReader reader) throws IOException {
		reader.mark(256);
		return reader.readLine();
	}

	/**
	 * Takes the text after " with " up to the first keyword found, trying " ignore" first and then
	 * the theme keywords. For "shade 1 with Pop ignore 0 ranges ..." the end is " ignore", giving
	 * "Pop". With no keyword present the end index is -1, substring throws, and the exception is
	 * logged and null returned.
	 */
	private String getThematicWith(String line) {
		try {
			int index1 = line.indexOf(" with ");
			int index2 = line.indexOf(" ignore");
			if (index2 == -1) {
				index2 = line.indexOf(" graduated");
			}
			if (index2 == -1) {
				index2 = line.indexOf(" ranges");
			}
			if (index2 == -1) {
				index2 = line.indexOf(" values");
			}
			if (index2 == -1) {
				index2 = line.indexOf(" pie");
			}
			if (index2 == -1) {
				index2 = line.indexOf(" bar");
			}
			if (index2 == -1) {
				index2 = line.indexOf(" density");
			}

			return line.substring(index1 + 6, index2).trim();
		} catch (Exception e) {
			log.error("", e);
			return null;
		}

	}

	/**
	 * Returns true when the column text has a space, a parenthesis or one of / * + - $ =. Pop_1990
	 * gives false and Pop/Area gives true; a hyphenated name also counts as an expression.
	 */
	private boolean detectExpressionColumn(String with) {
		if (with.indexOf(" ") == -1 && with.indexOf("(") == -1 && with.indexOf(")") == -1
				&& with.indexOf("/") == -1 && with.indexOf("*") == -1 && with.indexOf("+") == -1
				&& with.indexOf("-") == -1 && with.indexOf("$") == -1 && with.indexOf("=") == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Fills the ranged theme from the header line, which must contain apply, use and a style
	 * keyword. For "apply all use color Brush (2,255,16777215)" apply becomes all, the spread
	 * keyword color, and the brush pattern 2, colour 255, background 16777215. parseReadRanged
	 * later replaces the legend set here.
	 */
	private void parseRanged(RangedTheme ranged, String line, String fieldName,
			LayerInterface table, int tableIndex) {

		ranged.setLegend(new Legend());

		Brush aBrush = null;
		Symbol aSymbol = null;
		Line aLine = null;

		// Any occurrence of ignore in the line turns on the no-zero setting.
		if (line.indexOf("ignore") != -1) {
			ranged.setNoZero(true);
		}

		ranged.setParent(table);

		ranged.setThemeColumn(fieldName.trim());

		int index = line.indexOf("apply");
		// A line without apply makes indexOf return -1 and substring throw.
		String linestr = line.substring(index, line.length());
		StringTokenizer st = new StringTokenizer(linestr);
		st.nextToken();
		String apply = st.nextToken().trim();
		ranged.setApply(apply);

		// nextToken("use") switches the delimiters to the single characters u, s and e, so it
		// returns only the gap before the word. nextToken(" ") then returns use itself, leaving
		// the spread keyword as the next token.
		st.nextToken("use");
		st.nextToken(" ");

		String use = st.nextToken().trim();

		this.parseSpreadConstantRanged(ranged, use);

		String checkIt = st.nextToken().trim();
		if (checkIt.equals("Brush")) {
			aBrush = new Brush();
			// The brush parameters must form one token with no spaces; the trailing parenthesis is
			// cut off here and parseBrush strips the leading one.
			String s3 = st.nextToken();
			this.parseBrush(aBrush, s3.substring(0, s3.length() - 1));
		} else if (checkIt.equals("Symbol")) {
			// Switching to "(" steps over the gap; switching to ")" then returns the parameter
			// list with its opening parenthesis, which parseSymbol removes.
			st.nextToken("(");
			aSymbol = new Symbol();
			this.parseSymbol(aSymbol, st.nextToken(")"));

		} else if (checkIt.equals("Line")) {
			st.nextToken("(");
			aLine = new Line();
			this.parseLine(aLine, st.nextToken(")"));
		} else {
			log.debug("Thematic error (WORParser.java)");
		}

		// Only the one style found is non-null; an unknown keyword leaves all three null.
		ranged.setUseVisualDescription(new VisualDescription(aBrush, aLine, null, aSymbol));

	}

	/**
	 * The use keyword is stored verbatim; any word other than none, color or size, such as all,
	 * maps to spread-by-all.
	 */
	private void parseSpreadConstantRanged(RangedTheme ranged, String constant) {

		constant = constant.trim();

		ranged.setUse(constant);

		// spread by: 0 none, 1 color, 2 size, 3 any other value
		if (constant.equals("none")) {
			ranged.setSpreadBy(ThemeLayer.miSpreadByNone);
		} else if (constant.equals("color")) {
			ranged.setSpreadBy(ThemeLayer.miSpreadByColor);
		} else if (constant.equals("size")) {
			ranged.setSpreadBy(ThemeLayer.miSpreadBySize);
		} else {
			ranged.setSpreadBy(ThemeLayer.miSpreadByAll);
		}
	}

	// ----------------------------------------------------------------------------------------------------------

	private String parseReadRanged(RangedTheme ranged, BufferedReader reader) throws IOException {

		// Reads lines of the form "min: max Style (...) [Style (...)]" until a terminator line, a
		// create cartographic legend line or a recognised default line, and returns that line, or
		// null at end of input. Each range becomes a RangeElement plus a legend entry. The default
		// style, even if never given, becomes legend entry 0 and the theme's default description.
		Brush aBrush = null;
		Line aLine = null;
		Pen aPen = null;
		Symbol aSymbol = null;
		StringTokenizer st = null;

		RangesSet rangeVector = new RangesSet();

		Legend legend = new Legend();
		ranged.setLegend(legend);

		String newLine;

		for (newLine = this.readLine(reader); newLine != null; newLine = this.readLine(reader)) {
			newLine = newLine.trim();

			if (newLine.indexOf("Set Map") == 0) {

				break;

			} else if (newLine.indexOf("shade") == 0) { // NB table is already
														// set.

				break;

			} else if (newLine.indexOf("Browse") == 0) {

				break;

			} else if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
				// !! Attention legend ici !
				break;

			} else if (newLine.indexOf("Layer") == 0) {

				break;

			} else if (newLine.indexOf("default") == 0) { // default style using
															// brush cmy 221 180

				st = new StringTokenizer(newLine);
				// The first token is default itself; the second must be the style keyword,
				// separated by a space from its parameter list.
				st.nextToken();
				String isWhat = st.nextToken();
				if (isWhat.equals("Brush")) {
					st.nextToken("(");
					aBrush = new Brush();
					this.parseBrush(aBrush, st.nextToken(")"));
					// After the brush an optional pen may follow. With none left, nextToken(")")
					// runs out of tokens and the NoSuchElementException leaves aPen null. The pen
					// text keeps its opening parenthesis, which the substring removes.
					try {
						st.nextToken("(");
						String pen = st.nextToken(")");
						aPen = new Pen();
						this.parsePen(aPen, pen.substring(1, pen.length()));
					} catch (NoSuchElementException e) {
						// no pen specified
					}
					// A default line ends reading, so range lines must come before it; the default
					// line itself is returned.
					break;

				} else if (isWhat.equals("Symbol")) {
					st.nextToken("(");
					aSymbol = new Symbol();
					this.parseSymbol(aSymbol, st.nextToken(")"));
					break;
				} else if (isWhat.equals("Line")) {
					st.nextToken("(");
					aLine = new Line();
					this.parseLine(aLine, st.nextToken(")"));
					break;
				} else {
					// An unknown style keyword is only logged, and reading goes on with the next
					// line.
					log.debug("Error in an randed thematic. (RangedTheme.java) :" + isWhat);
				}

			} else { // Reading Ranged
				// Blank lines and lines starting with "#" are skipped.
				if (newLine.indexOf("#") == 0 || newLine.length() == 0) {
					continue;
				}
				st = new StringTokenizer(newLine);
				// lower bound
				String min = st.nextToken().trim();
				min = min.substring(0, min.length() - 1); // strip the trailing separator
				// The bounds must be separate tokens. "0: 100 Brush (2,255,16777215) Pen (1,2,0)"
				// gives min 0, max 100 and first style Brush.
				String max = st.nextToken().trim();
				String style = st.nextToken();
				String code = "";
				Symbol symbol = null;
				Line line = null;
				Pen pen = null;
				Brush brush = null;

				// Each pass takes one style's parameters up to the next ")", cuts off the opening
				// parenthesis, steps past ")" and reads the next style keyword. Running out of
				// tokens or a bad value ends the loop, keeping the styles already parsed; a
				// repeated keyword overwrites the earlier one.
				do {

					try {
						if (style.trim().equals("Brush")) {
							code = st.nextToken(")").trim();
							code = code.substring(1, code.length()); // strip
							// starting
							// parenthesis
							brush = new Brush();
							parseBrush(brush, code);
							st.nextToken(" ");
							style = st.nextToken(" ");
						} else if (style.trim().equals("Pen")) {
							code = st.nextToken(")").trim();
							code = code.substring(1, code.length());
							pen = new Pen();
							parsePen(pen, code);
							st.nextToken(" ");
							style = st.nextToken(" ");
						} else if (style.trim().equals("Line")) {
							code = st.nextToken(")").trim();
							code = code.substring(1, code.length());
							line = new Line();
							parseLine(line, code);
							st.nextToken(" ");
							style = st.nextToken(" ");

						} else if (style.trim().equals("Symbol")) {
							code = st.nextToken(")").trim();
							code = code.substring(1, code.length());
							symbol = new Symbol();
							this.parseSymbol(symbol, code);
							st.nextToken(" ");
							style = st.nextToken(" ");
						} else {
							style = null;
						}

					} catch (Exception e) {
						style = null;
					}
				} while (style != null);

				VisualDescription vd = new VisualDescription(brush, line, pen, symbol);

				// A non-numeric bound throws NumberFormatException out of this method and on out
				// of load.
				double minValue = new Double(min).doubleValue();
				double maxValue = new Double(max).doubleValue();

				RangeElement range = new RangeElement();
				range.setMinimalValue(minValue);
				range.setMaximalValue(maxValue);
				// The label is built from the doubles, so the worked line shows as "0.0 to 100.0".
				legend.addLegendElement(new LegendElement(minValue + " to " + maxValue, vd));
				range.setVisualDescription(vd);
				rangeVector.addElement(range);
			}
		}

		// Built whether or not a default line was seen; without one all four parts are null.
		// Inserting at index 0 puts the default entry ahead of every range.
		VisualDescription vd = new VisualDescription(aBrush, aLine, aPen, aSymbol);
		legend.insertLegendElement(new LegendElement("default", vd), 0);
		ranged.setDefaultVisualDescription(vd);
		ranged.setRangeVector(rangeVector);
		return newLine;

	}

	// ----------------------------------------------------------------------------------------------------------
	// parse call back functions
	// ----------------------------------------------------------------------------------------------------------

	private void parseGradSymbol(GradSymbol gs, String line, String fieldName,
			LayerInterface table, int tableIndex) {

		// With space and both parentheses as delimiters, "graduated 0:0 1000:24 Symbol (35,255,12)
		// vary size by "sqrt"" gives the two value tokens, so atValue is 1000 and max size 24. The
		// symbol gets shape 35, colour 255, size 12, and varySizeBy becomes sqrt.
		Symbol symbol = null;
		Symbol inflectSymbol = null;
		if (line.indexOf("ignore") != -1) {
			gs.setNoZero(true);
		}

		gs.setParent(table);

		gs.setThemeColumn(fieldName.trim());

		int index = line.indexOf("graduated");
		String linestr = line.substring(index, line.length());
		StringTokenizer st = new StringTokenizer(linestr, " )(");
		st.nextToken(); // go to result of the request
		String minValues = st.nextToken();
		String maxValues = st.nextToken();
		this.convertValuesGradSymbol(gs, minValues.trim(), maxValues.trim());
		st.nextToken("(");

		symbol = new Symbol();
		// substring(1) drops the opening parenthesis, which the ")" delimiter leaves in the token.
		String symbolDef = st.nextToken(")").substring(1);
		this.parseSymbol(symbol, symbolDef);
		// Copies the symbol colour to the font's forecolor when a font is present, which
		// parseSymbol sets only for six-field symbols.
		int symbolColor = symbol.getColor();
		Font symbolFont = symbol.getFont();
		if (symbolFont != null) {
			symbolFont.setForecolor(symbolColor);
		}

		// either "vary by" or "with inflect (...) ... vary by" follows the symbol
		st.nextToken(" ");

		// The call above returned the closing parenthesis; this word picks the branch.
		String compareTmp = st.nextToken(" ").trim();
		String varyBy = null;
		if (compareTmp.equals("vary")) {
			// With the quote as delimiter, the first call skips up to the opening quote and the
			// second returns the quoted expression without its quotes.
			st.nextToken("\"");
			varyBy = st.nextToken("\"");
		} else if (compareTmp.equals("inflect")) {
			st.nextToken("(");
			inflectSymbol = new Symbol();
			String inflectValue = st.nextToken(")");
			this.parseSymbol(inflectSymbol, inflectValue);
			st.nextToken("\"");
			varyBy = st.nextToken("\"");
		} else {
			log.debug("Error... com.obbelio.map.parser.wor.WORParser.java (readShade).");
		}

		gs.setVarySizeBy(varyBy);

		/*
		 * initialisation hors de portée. Creation de legend vides... faut les
		 * remplir ensuite.
		 */
		Legend legend = new Legend();
		for (int i = 0; i < 7; i++) {
			legend.addLegendElement(new LegendElement(null, false, false));
		}

		gs.setLegend(legend);

		if (symbol != null) {
			gs.setVisualDescription(new VisualDescription(null, null, null, symbol));
		}
		if (inflectSymbol != null) {
			gs.setInflectVisualDescription(new VisualDescription(null, null, null, inflectSymbol));
		}

	}

	/**
	 * Chooses the layout by the number of comma-separated fields: six for a font symbol, four for
	 * a bitmap, three for a plain shape; any other count is only logged. The six- and three-field
	 * forms strip a leading parenthesis from the first field. A font name containing a comma
	 * changes the count, and so the layout chosen.
	 */
	private void parseSymbol(Symbol symbol, String params) {
		StringTokenizer st = new StringTokenizer(params, ",");
		int count = st.countTokens();
		if (count == 6) { // shape, color, fontsize, fontname, style, angle
			try {
				String stringToFormat = st.nextToken();
				if (stringToFormat.substring(0, 1).equals("(")) {
					symbol.setShape(Integer.parseInt(stringToFormat.substring(1, stringToFormat
							.length())));
				} else {
					symbol.setShape(Integer.parseInt(stringToFormat));
				}

				symbol.setColor(Integer.parseInt(st.nextToken()));
				symbol.setSize(Integer.parseInt(st.nextToken()));
				// The font name token is used as written, quotes included.
				String description = st.nextToken(); 
				int fontStyle = Integer.parseInt(st.nextToken()); // style
				symbol.setFontStyle(fontStyle);
				int rotation = Integer.parseInt(st.nextToken()); // angle
				// The style is stored both on the symbol and in the font; the angle goes only to
				// the font.
				symbol.setFont(new Font(description, fontStyle, rotation));
			} catch (Exception e) {
				log.error("", e);
			}
		} else if (count == 4) { // bitmaps
			// "Symbol(custom (\"Configuration.bmp\", 16711668, 24, 12)"));

			try {
				String s = st.nextToken().trim();
				// Drops the first and last characters, the quotes around the file name.
				symbol.setBitmapName(s.substring(1, s.length() - 1));
				// Forces the top byte to FF, so 255 becomes 0xFF0000FF; the other layouts keep the
				// colour as parsed.
				symbol.setColor(0xFF000000 | Integer.parseInt(st.nextToken()));
				symbol.setSize(Integer.parseInt(st.nextToken()));
				symbol.setCustomStyle(Integer.parseInt(st.nextToken()));

			} catch (Exception e) {
				log.error("", e);
			}
			log.debug("Symbol clause with 4 parameter are ignored.");
		} else if (count == 3) {
			// Unlike the other forms, only NumberFormatException is caught here; other exceptions
			// reach the caller.
			try {
				String stringToFormat = st.nextToken();
				if (stringToFormat.substring(0, 1).equals("(")) {
					symbol.setShape(Integer.parseInt(stringToFormat.substring(1, stringToFormat
							.length())));
				} else {
					symbol.setShape(Integer.parseInt(stringToFormat));
				}
				symbol.setColor(Integer.parseInt(st.nextToken()));
				symbol.setSize(Integer.parseInt(st.nextToken()));
				// Only the three-field form is flagged compatible.
				symbol.setCompatible(true);
			} catch (NumberFormatException e) {
				log.error("", e);
			}

		} else {
			log.debug("Symbol clause with 6 parameter are ignored.");
		}

	}

	/**
	 * Reads thickness, pattern and colour from text like "(t,p,c", stripping a leading
	 * parenthesis. Errors are not caught and go to the caller. A closing parenthesis on the last
	 * field would make the colour parse fail, so callers pass text that stops before it.
	 */
	private void parseLine(Line line, String params) {

		StringTokenizer st = new StringTokenizer(params, ",");
		String stringToConvert = st.nextToken();
		int thickness;
		if (stringToConvert.substring(0, 1).equals("(")) {
			stringToConvert = stringToConvert.substring(1, stringToConvert.length());
			thickness = Integer.parseInt(stringToConvert);
			line.setThickness(thickness);
		} else {
			thickness = Integer.parseInt(stringToConvert);
			line.setThickness(thickness);
		}

		int pattern = Integer.parseInt(st.nextToken());
		line.setPattern(pattern);
		int color = Integer.parseInt(st.nextToken());
		line.setColor(color);
		// Pattern 1 with thickness 1 is stored as thickness 0: "(1,1,0" gives thickness 0, pattern
		// 1, colour 0.
		if (pattern == 1 && thickness == 1) {
			line.setThickness(0);
		}

	}

	/**
	 * Same three-field layout as parseLine but without the thickness rewrite. An error is logged,
	 * and the fields set before it stay on the pen.
	 */
	private void parsePen(Pen pen, String params) {
		try {
			StringTokenizer st = new StringTokenizer(params, ",");
			String toCheck = st.nextToken();

			if (toCheck.substring(0, 1).equals("(")) {
				int thickness = Integer.parseInt(toCheck.substring(1, toCheck.length()));
				pen.setThickness(thickness);
			} else {
				int thickness = Integer.parseInt(toCheck);
				pen.setThickness(thickness);
			}

			int pattern = Integer.parseInt(st.nextToken());
			pen.setPattern(pattern);
			int color = Integer.parseInt(st.nextToken());
			pen.setColor(color);

		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Both values are colon pairs. The minimal pair is only stepped through, but both of its parts
	 * must exist. "1000:24" as maximal gives atValue 1000.0 and max size 24.
	 */
	private void convertValuesGradSymbol(GradSymbol gs, String minimal, String maximal) {

		StringTokenizer st = new StringTokenizer(minimal, ":");
		st.nextToken(); // atValue identification
		st.nextToken(); // atValue data
		st = new StringTokenizer(maximal, ":");
		gs.setAtValue(new Float(st.nextToken()).floatValue());
		gs.setMaxSize(Integer.parseInt(st.nextToken()));

	}

	// --------------------------------------------------------------------------------------------------
	private void parseIndividualValue(IndividualValue iv, String line, String fieldName,
			LayerInterface table, int tableIndex) {

		// Takes the column, the ignore flag and one vary word: the token after apply, or after
		// vary when apply is absent. For "apply color use Brush ..." vary becomes color; with
		// neither word present vary stays unset.
		iv.setParent(table);

		iv.setThemeColumn(fieldName);

		if (line.indexOf("ignore") != -1) {
			iv.setNoZero(true);
		}

		int index = line.toLowerCase().indexOf("apply");
		if (index == -1) {
			index = line.toLowerCase().indexOf("vary");
		}
		if (index != -1) {
			String linestr = line.substring(index, line.length());

			// use not in wor
			// Coded_Values values ( 0, 1 ) use Symbol( 35, 0, 0 ) vary by
			// "Colour"

			StringTokenizer st = new StringTokenizer(linestr);
			st.nextToken(); // go to result of the request
			String vary = st.nextToken().trim(); // get the result
			iv.setVary(vary);
		}

	}

	/**
	 * Starts from the line the caller already read and handles one line per pass. A terminator or
	 * legend line is returned; a default line is parsed and ends the loop. Every other line, blank
	 * ones included, goes to parseReadAllValues as one value. At end of input null is returned.
	 */
	private String parseReadIndividualValue(IndividualValue individualValue, BufferedReader reader,
			String newLine) throws IOException {
		int values = 0;

		individualValue.setLegend(new Legend());

		while (newLine != null) {
			newLine = newLine.trim();
			if (newLine.indexOf("Set Map") == 0) {

				return newLine;

			} else if (newLine.indexOf("shade") == 0) { // NB table is already
														// set.

				return newLine;
			} else if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
				// !! Attention legend ici !
				return newLine;

			} else if (newLine.indexOf("Browse") == 0) {
				return newLine;

			} else if (newLine.indexOf("Layer") == 0) {

				return newLine;
			} else if (newLine.indexOf("default") == 0) { // 1)
				// default
				// styleusingbrushcmy22118(0:16777215:1:221:180):(1:0:1:6:14:1187)0
				this.parseReadDefault(individualValue, newLine);
				break;
			} else { // 2) readAllValues no longer match values ( "\"/\"",
				// "\"*\"" ) use Line(5, 0, 124)
				// 3)
				// values(\"HS\",\"HS\") use Pen(3, 7, 0)
				values++;
				this.parseReadAllValues(individualValue, newLine);
			}
			newLine = this.readLine(reader);
		}

		return newLine;
	}

	/**
	 * Collects the raw declaration of an unsupported thematic up to the next
	 * statement.
	 */
	private String parseThematicNotSupported(ThematicNotSupported tns, BufferedReader reader,
			String newLine) throws IOException {

		// Lines are tested untrimmed here, unlike in the other readers, so an indented statement
		// is kept in the declaration instead of stopping the scan.
		StringBuffer sb = new StringBuffer();

		// Each kept line, the shade line first, ends with CR LF.
		sb.append(newLine + "\r\n");
		newLine = this.readLine(reader);

		try {

			while (newLine != null) {

				if (newLine.indexOf("Set Map") == 0) {

					return newLine;

				} else if (newLine.toLowerCase().indexOf("create cartographic legend") == 0) {
					// !! Attention legend ici !
					return newLine;
				} else if (newLine.indexOf("shade") == 0) { // NB, table is
					// already set.

					return newLine;

				} else if (newLine.indexOf("Browse") == 0) {

					return newLine;

				} else if (newLine.indexOf("Layer") == 0) {

					return newLine;
				} else {
					// Store for raw imports
					sb.append(newLine + "\r\n");
				}

				newLine = this.readLine(reader);
			}

			return newLine;

		} finally {
			// Runs on every exit, an IOException included, so the declaration always holds the
			// lines gathered so far.
			tns.setDeclaration(sb.toString());
		}

	}

	/**
	 * Reads pattern, colour and background colour, stripping a leading parenthesis from the first
	 * field and a trailing one from the third. With only two fields, "2,255" gives pattern 2 and
	 * colour 255, and the missing third field sets background -1, kept as transparent. Other
	 * errors are logged and leave what was already set.
	 */
	private void parseBrush(Brush brush, String params) {
		try {

			StringTokenizer st = new StringTokenizer(params, ",");
			String stringToFormat = st.nextToken();
			int pattern = 0;
			if (stringToFormat.substring(0, 1).equals("(")) {
				pattern = Integer.parseInt(stringToFormat.substring(1, stringToFormat.length()));
			} else {
				pattern = Integer.parseInt(stringToFormat);
			}
			brush.setPattern(pattern);

			String color_s = st.nextToken();
			int color = Integer.parseInt(color_s);

			brush.setColor(color);

			stringToFormat = st.nextToken();
			int backgroundColor = 0;
			if (stringToFormat.substring(stringToFormat.length() - 1, stringToFormat.length())
					.equals(")")) {
				backgroundColor = Integer.parseInt(stringToFormat.substring(0,
						stringToFormat.length() - 1));
			} else {
				backgroundColor = Integer.parseInt(stringToFormat);
			}
			brush.setBackgroundColor(backgroundColor);
		} catch (NoSuchElementException e) {
			brush.setBackgroundColor(-1); // transparent bg
		} catch (Exception f) {
			log.error("", f);
		}

	}

	/**
	 * Each style keyword followed by a space is searched anywhere in the line. From it, the text
	 * up to "(" is skipped and the text up to ")" goes to that style's parser, which strips the
	 * opening parenthesis. A keyword written straight against its parenthesis is not found. Any
	 * exception is logged, and no default is stored.
	 */
	private void parseReadDefault(IndividualValue individualValue, String newLine) {
		Brush brush = null;
		Line line = null;
		Pen pen = null;
		Symbol symbol = null;

		try {
			if (newLine.indexOf("Brush ") != -1) { // have to careful with this
				// default default Brush (28,
				// 16777215, 1)
				int index = newLine.indexOf("Brush");
				String linestr = newLine.substring(index, newLine.length());
				StringTokenizer st = new StringTokenizer(linestr);
				st.nextToken("("); // go to result
				brush = new Brush();
				this.parseBrush(brush, st.nextToken(")"));
			}
			if (newLine.indexOf("Pen ") != -1) {
				int index = newLine.indexOf("Pen");
				String linestr = newLine.substring(index, newLine.length());
				StringTokenizer st = new StringTokenizer(linestr);
				st.nextToken("(");
				pen = new Pen();
				this.parsePen(pen, st.nextToken(")"));
			}
			if (newLine.indexOf("Line ") != -1) {
				int index = newLine.indexOf("Line");
				String linestr = newLine.substring(index, newLine.length());
				StringTokenizer st = new StringTokenizer(linestr);
				st.nextToken("(");
				line = new Line();
				this.parseLine(line, st.nextToken(")"));
			}
			if (newLine.indexOf("Symbol ") != -1) {
				int index = newLine.indexOf("Symbol");
				String linestr = newLine.substring(index, newLine.length());
				StringTokenizer st = new StringTokenizer(linestr);
				st.nextToken("("); // go to result
				symbol = new Symbol();
				this.parseSymbol(symbol, st.nextToken(")"));
			}

			Legend legend = individualValue.getLegend();
			VisualDescription vd = new VisualDescription(brush, line, pen, symbol);
			individualValue.setDefautVisualDescription(vd);
			legend.insertLegendElement(new LegendElement("default", vd), 0);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * The name is empty when the line holds "", the text between the first quotes when a quote
	 * starts within the first four characters, and otherwise the first whitespace token. '"HS" Pen
	 * (3,7,0)' gives the text value HS; '12 Brush (2,255,16777215)' gives name 12, parsed into a
	 * number for the legend.
	 */
	private void parseReadAllValues(IndividualValue individualValue, String newLine) {
		Brush brush = null;
		Line line = null;
		Pen pen = null;
		Symbol symbol = null;
		StringTokenizer st = null;
		String name;
		boolean textField = false;

		try {
			st = new StringTokenizer(newLine);

			if (newLine.indexOf("\"\"") != -1) { // 2) readAllValues no longer
				// match ( "\"/\"", "\"*\"" )

				name = "";
				textField = true;
			} else {
				if (newLine.indexOf("\"") != -1) { // text
					// values(\"HS\",\"HS\")
					// use Pen(3, 7, 0)
					if (newLine.trim().indexOf("\"") < 4) {
						textField = true;
						name = st.nextToken("\"");
					} else {
						name = st.nextToken(); // could be a quoted integer;
						// it is interpreted as a
						// value field
					}

				} else { // value fields; created in the wor with double
							// quotes
							// but beware mif definition //values ("8",
							// "4",
							// "7"
					// and number format.

					name = st.nextToken();
				}

			}

			if (newLine.indexOf("Brush ") != -1) {
				int index = newLine.indexOf("Brush");
				String linestr = newLine.substring(index, newLine.length());
				st = new StringTokenizer(linestr);
				st.nextToken("(");
				brush = new Brush();
				this.parseBrush(brush, st.nextToken(")"));
				brush.setName(name);
			}
			if (newLine.indexOf("Pen ") != -1) {
				int index = newLine.indexOf("Pen");
				String linestr = newLine.substring(index, newLine.length());
				st = new StringTokenizer(linestr);
				st.nextToken("(");
				pen = new Pen();
				this.parsePen(pen, st.nextToken(")"));
				pen.setName(name);
			}
			if (newLine.indexOf("Line ") != -1) {
				int index = newLine.indexOf("Line");
				String linestr = newLine.substring(index, newLine.length());
				st = new StringTokenizer(linestr);
				st.nextToken("(");
				line = new Line();
				this.parseLine(line, st.nextToken(")"));
				line.setName(name);
			}
			if (newLine.indexOf("Symbol ") != -1) {// Symbol
				// (48,2,12,"Map
				// Info MapInfo Icons",3,0),
				int index = newLine.indexOf("Symbol");
				String linestr = newLine.substring(index, newLine.length());
				st = new StringTokenizer(linestr);
				st.nextToken("("); // go to result
				symbol = new Symbol();
				String def = st.nextToken(")");
				// def keeps its opening parenthesis, removed here before parseSymbol.
				this.parseSymbol(symbol, def.substring(1));
				symbol.setName(name);
			}
			VisualDescription visualDesc = new VisualDescription(brush, line, pen, symbol);

			LegendElement LE;

			// Text names stay strings; others go through the default-locale number format. A name
			// it cannot parse throws, so the line is logged and dropped, with nothing added to the
			// legend or the name list.
			LE = new LegendElement(
					((textField == true) ? name : (NumberFormat.getInstance().parse(name))),
					visualDesc);

			Legend legend = individualValue.getLegend();
			legend.addLegendElement(LE);
			individualValue.addName(name);

		} catch (Exception e) {
			log.error("", e);
		}

	}

	// ajouter le thematique au mapJ
	private void load(final ThemeLayer theme) throws Exception {
		// The parent is re-resolved from the geoset first, replacing the one set while parsing.
		// Chart types are tested before the others; a theme matching none of the five gets no
		// builder but still goes through the transparent override.
		this.updateThemeParent(theme);
		ThematicBuilder builder = null;
		if (theme instanceof BarChartTheme) {
			builder = new BarChartThemeBuilder(this.mapWrapper, (BarChartTheme) theme);
		} else if (theme instanceof PieChartTheme) {
			builder = new PieChartThemeBuilder(this.mapWrapper, (PieChartTheme) theme);
		} else if (theme instanceof GradSymbol) {
			builder = new GradSymbolBuilder(this.mapWrapper, (GradSymbol) theme);
		} else if (theme instanceof IndividualValue) {
			builder = new IndividualValueBuilder(this.mapWrapper, (IndividualValue) theme);
		} else if (theme instanceof RangedTheme) {
			builder = new RangedThemeBuilder(this.mapWrapper, (RangedTheme) theme);
		}

		if (builder != null) {
			builder.build();
		}
		this.addTransparentOverride(theme);

	}

	/**
	 * Symbol themes are left alone. For the others, the MapJ layer looked up by the parent's layer
	 * ID as a string must exist, or NullPointerException is thrown; add runs before check.
	 */
	private void addTransparentOverride(final ThemeLayer theme) {
		if (theme instanceof SymbolTheme) {
			return;
		}

		LayerInterface parent = theme.getParent();
		MapJ mapj = this.mapWrapper.getMapJ();
		Layers mLayers = mapj.getLayers();
		FeatureLayer mLayer = (FeatureLayer) ((Object) mLayers.get(parent.getLayerID() + ""));

		if (mLayer != null) {
			WorkspaceLoader.addTransparentOverride(mLayer, this.mapWrapper);
			WorkspaceLoader.checkTransparentOverride(mLayer, this.mapWrapper);
		}

		else {
			throw new NullPointerException("Layer not in MapJ");
		}
	}

	/**
	 * Asks the geoset for this theme's parent layer ID and stores the matching layer as the
	 * parent.
	 */
	private void updateThemeParent(final ThemeLayer theme) {
		Geoset geoset = this.mapWrapper.getWorkspace().getGeoset();
		int parentLayerID = geoset.getParentLayerID(theme);
		theme.setParent(geoset.findLayerByID(parentLayerID));

	}

}
