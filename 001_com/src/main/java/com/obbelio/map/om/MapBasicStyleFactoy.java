package com.obbelio.map.om;

import com.obbelio.map.parser.wor.AbstractStatement;

import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses a MapBasic symbol style string into a Symbol, falling back to a
 * default symbol when it cannot be parsed.
 */
public class MapBasicStyleFactoy {
	private static Log log = LogFactory.getLog(MapBasicStyleFactoy.class);

	public MapBasicStyleFactoy() {
	}

	public static Symbol parse(final String mapBasicString) {
		Symbol symbol = null;
		try {
			symbol = AbstractStatement.parseSymbol(new StringReader(mapBasicString));
		} catch (Exception e) {
			log.error("", e);
		}
		if (symbol == null) {
			symbol = new Symbol(58, 16711680, 24, new Font("MapInfo Cartographic", 0, 0), 0);
		}

		return symbol;
	}
}
