/*
 * Builds a CartographicLegendFrame from legend text and adds it to the legend, with the
 * constructor doing all the parsing. A Frame line names a geoset layer, and optional clauses
 * follow in a fixed order: position, border, title, subtitle, column, label and label style. Each
 * clause rewinds to its mark when its keyword is absent, and text entries are read after them
 * until one fails. A Default Frame line is consumed and nothing is added; any other line is pushed
 * back and "No Frame" is thrown.
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.Geoset;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CartographicLegendFrameStatement extends AbstractStatement {
	
	private static Log log = LogFactory.getLog(CartographicLegendFrameStatement.class);
	private BufferedReader bReader = null;
	private CartographicLegend cartoLegend = null;
	private CartographicLegendFrame cartoFrame = null;
	private Geoset geoset = null;
	
	public CartographicLegendFrameStatement(Geoset geoset, CartographicLegend cartoLegend, BufferedReader bReader) throws Exception {
		this.bReader = bReader;
		this.cartoLegend = cartoLegend;
		this.geoset = geoset;
		cartoFrame = new CartographicLegendFrame();
		parseLayerID();
	}

	private void parseLayerID() throws Exception {
		bReader.mark(256);
		String line = bReader.readLine();
		if (line != null && (line.trim().startsWith("Frame") || line.trim().startsWith("Default Frame"))) {
			if (line.trim().startsWith("Default Frame")) {
				return;
			}
			line = line.trim();
			if (line.trim().startsWith("Frame")) {
			    line = line.substring(17);
			}
			// The number after the first 17 characters is 1-based, so 1 selects geoset.layerAt(0).
			cartoFrame.setLayerID(geoset.layerAt(Integer.parseInt(line.trim())-1).getLayerID() + "");;
			parsePosition();
			parseBorder();
			if (! parseTitle()) {
				cartoFrame.setTitle("");
			}
			parseSubTitle();
			parseColumn();
			parseLabel();
			parseLabelStyle();
			CartographicLegendElementStatement clfs = null;
			try {
				// The loop ends only when an element constructor throws, which includes reading
				// past the last line. The error is logged only if no element was built and it is
				// not the "No Text Element" signal. The frame is added to the legend either way.
				while (true) {					
					clfs = new CartographicLegendElementStatement(cartoFrame,bReader);
				}
			}
			catch (Exception e) {
				if ((e.getMessage() == null || e.getMessage().indexOf("No Text Element") == -1) && clfs == null) {
					log.error("",e);
				}
				cartoLegend.add(cartoFrame);
			}
		}
		else {
			bReader.reset();
			throw new Exception("No Frame");
		}
	}
	
	// The position line is consumed but not stored.
	private void parsePosition() throws IOException {
		bReader.mark(256);		
		String line = bReader.readLine().trim();
		if (! line.startsWith("Position")) {
			bReader.reset();
			return;
		}
	}
	
	private void parseBorder() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Border")) {
			bReader.reset();
			return;
		}
		line = line.substring(7);
		cartoFrame.setBorderStyle(line.trim());
	}	
	
	private boolean parseTitle() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine();
		if (line == null) {
			bReader.reset();
			return false;
		}
		line = line.trim();
		if (!line.startsWith("Title")) {
			bReader.reset();
			return false;
		}
		bReader.reset();
		// parseString skips to the first quote anyway, and the title style is read from what
		// remains of the same line after the closing quote.
		bReader.skip(5);
		cartoFrame.setTitle(parseString(bReader));
		parseTitleStyle();
		return true;
	}

	private void parseTitleStyle() throws IOException {
		String line = bReader.readLine();
		cartoFrame.setTitleStyle(line.trim());
	}	
	
	private void parseSubTitle() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Subtitle")) {
			bReader.reset();
			return;
		}
		bReader.reset();
		bReader.skip(8);
		cartoFrame.setSubTitle(parseString(bReader));
		parseSubTitleStyle();
	}
	
	private void parseSubTitleStyle() throws IOException {
		String line = bReader.readLine();
		cartoFrame.setSubTitleStyle(line.trim());		
	}

	private void parseColumn() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (line.indexOf("Using") == -1) {
			bReader.reset();
			return;
		}
		if (line.indexOf("Label") == -1) {
			line = line.substring(13);
			cartoFrame.setColumn(line.trim());
		}
		else {
			// When Label shares the line, the column is the text between character 13 and Label.
			// The reset lets parseLabel reread the same line.
			int index = line.indexOf("Label");
			line = line.substring(13,index);
			cartoFrame.setColumn(line.trim());
			bReader.reset();
		}
	}
	
	private void parseLabel() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (line.indexOf("Label") == -1 || !(line.startsWith("Label") || line.startsWith("Using"))) {
			bReader.reset();
			return;
		}
		int index = line.indexOf("Label");
		// index+6 skips "Label" and one following character.
		line = line.substring(index+6);
		cartoFrame.setLabel(line.trim());
	}
	
	private void parseLabelStyle() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (!line.startsWith("Style")) {
			bReader.reset();
			return;
		}
		line = line.substring(6);
		cartoFrame.setLabelStyle(line.trim());
	}
}
