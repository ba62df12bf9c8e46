/*
 * Reads one text entry of a cartographic legend frame and adds it to that frame, with the
 * constructor doing the parsing. When the next line, after an optional Override line, does not
 * start with Text, it resets and throws. The frame parser uses that exception to end its entry
 * loop.
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.CartographicLegendElement;
import com.obbelio.map.om.CartographicLegendFrame;

import java.io.BufferedReader;
import java.io.IOException;

public class CartographicLegendElementStatement extends AbstractStatement {

	private BufferedReader bReader = null;
	private CartographicLegendFrame cartoFrame = null;
	private CartographicLegendElement cartoElement = null;
	
	public CartographicLegendElementStatement(CartographicLegendFrame cartoFrame, BufferedReader bReader) throws Exception {
		this.bReader = bReader;
		this.cartoFrame = cartoFrame;
		parseText();
	}

	private void parseText() throws Exception {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (line.startsWith("Override")) {
			line = bReader.readLine().trim();
		}
		if (! line.startsWith("Text")) {
			bReader.reset();
			throw new Exception("No Text Element in Frame Layer " + cartoFrame.getLayerID());
		}
		bReader.reset();
		cartoElement = new CartographicLegendElement();
		cartoElement.setDescription(parseString(bReader));
		parseStyle();
		cartoFrame.add(cartoElement);
	}
	
	private void parseStyle() throws IOException {
		String s = bReader.readLine().trim();
		// The description was read by parseString, so this line holds only what follows the
		// closing quote. " Line (1,2,0)" gives type Line and style "(1,2,0)", while symbol styles
		// keep their keyword. A line with no space makes substring throw.
		String objectType = s.substring(0,s.indexOf(" ")).trim();
		if (! objectType.toLowerCase().startsWith("symbol")) {
			s = s.substring(objectType.length()).trim();
		}
		cartoElement.setObjectTypeString(objectType);
		cartoElement.setStyle(s);
	}
}
