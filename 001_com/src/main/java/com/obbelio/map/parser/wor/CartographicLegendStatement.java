/*
 * Parses a cartographic legend block and attaches the resulting CartographicLegend to the
 * workspace, all from the constructor. If the first line does not start with "Create
 * Cartographic", the reader is reset and an empty legend is still set on the workspace. Otherwise
 * optional header lines are read in a fixed order: position, width, window title, scrollbars,
 * orientation, style size, and the default frame title, style and border. Each header helper marks
 * the reader, reads one line and resets when its keyword is absent, so the next helper sees the
 * same line. Frames follow until the frame parser throws "No Frame".
 */
package com.obbelio.map.parser.wor;

import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.Workspace;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CartographicLegendStatement extends AbstractStatement {
	
	private static Log log = LogFactory.getLog(CartographicLegendStatement.class);
	private BufferedReader bReader = null;
	private Workspace workspace = null;
	private CartographicLegend cartoLegend = null;
	
	public CartographicLegendStatement (Workspace wks, BufferedReader bReader) throws IOException {
		this.bReader = bReader;
		workspace = wks;
		cartoLegend = new CartographicLegend();
		parseCartographicLegend();
		// Runs even when no legend block was found, so the workspace always receives a legend.
		workspace.setCartographicLegend(cartoLegend);
	}
	
	private void parseCartographicLegend() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine();
		if (! line.trim().startsWith("Create Cartographic")) {
			bReader.reset();
			return;
		}
		parseWindowPosition();
		parseWindowSize();
		parseTitle();
		parseScrollbars();
		parseOrientation();
		parseStyleSize();
		parseDefaultFrameTitle();
		parseDefaultFrameStyle();
		parseDefaultFrameBorder();
		// The loop ends only through an exception. "No Frame" is the normal end and is not logged;
		// any other exception is logged and stops frame parsing, and the constructor still returns
		// normally.
		try { 
			while (true) {
				// Each frame statement adds its own frame to cartoLegend. The geoset maps a
				// frame's layer number to a layer ID.
				new CartographicLegendFrameStatement(workspace.getGeoset(), cartoLegend, bReader);
			}
		}
		catch (Exception e) {
			if (e.getMessage() == null || e.getMessage().indexOf("No Frame") == -1) {
				log.error("",e);
			}
		}
	}
	
	private void parseWindowPosition() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Position")) {
			bReader.reset();
			return;
		}
		cartoLegend.setWindowPosition(line);
	}
	
	private void parseWindowSize() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Width")) {
			bReader.reset();
			return;
		}
		cartoLegend.setWindowSize(line);
	}
	
	private void parseTitle() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Window")) {
			bReader.reset();
			return;
		}
		// The reset lets parseString scan from the line start, so the title is the first quoted
		// string on the Window line.
		bReader.reset();
		String s = parseString(bReader);
		// skip the rest of the title line
		line = bReader.readLine();
		cartoLegend.setTitle(s);
	}
	
	private void parseScrollbars() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Scrollbars")) {
			bReader.reset();
			return;
		}
		cartoLegend.setScrollbars(line);
	}
	
	private void parseStyleSize() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Style Size")) {
			bReader.reset();
			return;
		}
		cartoLegend.setStyleSize(line);
	}	
	
	private void parseOrientation() throws IOException {	
		bReader.mark(256);
		String line = bReader.readLine().trim();
		// Any line starting with Portrait, Landscape or Custom is stored whole as the orientation.
		if (! line.startsWith("Portrait") && ! line.startsWith("Landscape") && !line.startsWith("Custom")) {
			bReader.reset();
			return;
		}
		cartoLegend.setOrientation(line);
	}
	
	private void parseDefaultFrameTitle() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Default Frame Title")) {
			bReader.reset();
			return;
		}
		cartoLegend.setDefaultFrameTitle(line);
	}
	
	private void parseDefaultFrameStyle() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Default Frame Style")) {
			bReader.reset();
			return;
		}
		cartoLegend.setDefaultFrameStyle(line);
	}	
	
	// The default frame border line is consumed but not stored.
	private void parseDefaultFrameBorder() throws IOException {
		bReader.mark(256);
		String line = bReader.readLine().trim();
		if (! line.startsWith("Default Frame Border")) {
			bReader.reset();
			return;
		}
	}	
}
