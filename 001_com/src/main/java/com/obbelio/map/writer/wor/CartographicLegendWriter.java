package com.obbelio.map.writer.wor;

import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.writer.AbstractWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the whole Create Cartographic Legend block in the constructor. The workspace, its legend
 * and its geoset must be non-null.
 */
public class CartographicLegendWriter extends AbstractWriter{

	/** The workspace which contains the CartographicLegend to write */
	private Workspace workspace = null;
	
	/** writer object for writing the .wor file */
	private Writer writer = null;

	CartographicLegend cartographicLegend = null;
	
	/** Constructor that takes the workspace we are to write and the writer to write it to */
	public CartographicLegendWriter(Workspace workspace, Writer writer) throws IOException{
		this.workspace = workspace;
		this.writer = writer;
		cartographicLegend = workspace.getCartographicLegend();
		
		writeCartographicLegend();
	}

	private void writeCartographicLegend() throws IOException {
		writer.write("Create Cartographic Legend \r\n");
		
		writeWindowPosition();
		writeWindowSize();
		writeTitle();
		writeScrollbars();
		writeOrientation();
		writeStyleSize();
		writeDefaultFrameTitle();
		writeDefaultFrameStyle();
		
		// frames with a title are written first, then those without
		Geoset geoset = this.workspace.getGeoset();
		// The frame number is the layer's 1-based position in the geoset, not its output order. A
		// titled frame on the third layer is written first but still says "From Layer 3".
		for(int i=0; i<geoset.size(); i++){
			// get the cartographic frame for this layer
			CartographicLegendFrame frame = this.cartographicLegend.getCartographicFrameByID(geoset.layerAt(i).getLayerID());
			// if it is null skip it (not all layers will have a frame)
			if(frame==null)
				continue;
			if(frame.getTitle()!=null){
				new CartographicLegendFrameWriter(i+1, frame, writer);
			}
		}
		// This second pass repeats the lookup, so each frame is written exactly once: titled
		// frames above, untitled ones here.
		for(int i=0; i<geoset.size(); i++){
			// get the cartographic frame for this layer
			CartographicLegendFrame frame = this.cartographicLegend.getCartographicFrameByID(geoset.layerAt(i).getLayerID());
			// if it is null skip it (not all layers will have a frame)
			if(frame==null)
				continue;
			if(frame.getTitle()==null){
				new CartographicLegendFrameWriter(i+1, frame, writer);
			}
		}
	}

	/**
	 * Legend-level values are written as stored, indented two spaces, one per line. Null values
	 * are skipped.
	 */
	private void writeWindowPosition() throws IOException {
		
		String windowPosition = cartographicLegend.getWindowPosition();
		if(windowPosition!=null)
			writer.write("  " + windowPosition + "\r\n");
	}

	private void writeWindowSize() throws IOException {
		String windowSize = cartographicLegend.getWindowSize();
		if(windowSize!=null)
			writer.write("  " + windowSize + "\r\n");
	}

	private void writeTitle() throws IOException {
		String title = cartographicLegend.getTitle();
		if(title!=null){
			// Only the title goes through writeString inside quotes; the other legend values are
			// written raw.
			writer.write("  Window Title \""); writeString(title, writer); writer.write("\" \r\n");
		}
	}

	private void writeScrollbars() throws IOException {
		String scrollbars = cartographicLegend.getScrollbars();
		if(scrollbars!=null)
			writer.write("  " + scrollbars + "\r\n");
	}

	private void writeOrientation() throws IOException {
		String orientation = cartographicLegend.getOrientation();
		if(orientation!=null)
			writer.write("  " + orientation + "\r\n");
	}

	private void writeStyleSize() throws IOException {
		String styleSize = cartographicLegend.getStyleSize();
		if(styleSize!=null)
			writer.write("  " + styleSize + "\r\n");
	}

	private void writeDefaultFrameTitle() throws IOException {
		String defaultTitle = cartographicLegend.getDefaultFrameTitle();
		if(defaultTitle!=null)
			writer.write("  " + defaultTitle + "\r\n");
	}

	private void writeDefaultFrameStyle() throws IOException {
		String defaultStyle= cartographicLegend.getDefaultFrameStyle();
		if(defaultStyle!=null)
			writer.write("  " + defaultStyle + "\r\n");
	}
}
