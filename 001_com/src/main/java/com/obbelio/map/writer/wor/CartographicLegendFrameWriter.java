package com.obbelio.map.writer.wor;

import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.writer.AbstractWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the frame header, its lines and all its elements in the constructor. A null frame writes
 * nothing.
 */
public class CartographicLegendFrameWriter extends AbstractWriter{

	/** The CartographicLegend Frame object for this writer */
	private CartographicLegendFrame frame = null;
	
	/** writer object for writing the .wor file */
	private Writer writer = null;

	/** index used for the "From Layer [INDEX]" label of the frame*/
	private int index = -1;
	/** Constructor that takes the CartographicLegendFrame we are to write. */
	public CartographicLegendFrameWriter(int index, CartographicLegendFrame frame, Writer writer) throws IOException{
		this.frame = frame;
		this.writer = writer;
		this.index = index;
		writeFrameLayer();
	}

	private void writeFrameLayer() throws IOException {
		if(frame==null)
			return;
			
		// index is the 1-based geoset position passed in by CartographicLegendWriter, so layer 3
		// gives "From Layer 3".
		writer.write("  Frame From Layer " + index + "\r\n");
		writeBorder();
		
		// if there is no title dont write anything else
		if(frame.getTitle()!=null){
			writeTitle();
			writeSubTitle();
			writeColumn();
			writeLabel();
			writeLabelStyle();
			for(int i=0; i< frame.size(); i++){
				new CartographicLegendElementWriter(frame.get(i), writer);
			}
		}
	}

	private void writeBorder() throws IOException {
		String style = frame.getBorderStyle();
		if(style!=null)
			writer.write("    Border " + style + "\r\n");
	}
	
	private void writeTitle() throws IOException {
		String title = frame.getTitle();
		if(title != null){
			// The title line is ended by writeTitleStyle. With a null title style, the next output
			// continues on this same line.
			writer.write("    Title \""); writeString(title, writer); writer.write("\"");
			writeTitleStyle();
		}
	}

	private void writeTitleStyle() throws IOException {
		// just write out style
		String style = frame.getTitleStyle();
		if(style!=null)
			writer.write(" " + style + "\r\n");
	}

	private void writeSubTitle() throws IOException {
		
		String subTitle = frame.getSubTitle();
		if(subTitle!=null){
			// write out text and style here...
			writer.write("    Subtitle \""); writeString(subTitle, writer); writer.write("\"");
			writeSubTitleStyle();
		}
	}

	private void writeSubTitleStyle() throws IOException {
		// just write out style
		String style = frame.getSubTitleStyle();
		if(style!=null)
			writer.write(" " + style + "\r\n");
	}

	/**
	 * "Using Column" gets no line end when a label exists, because writeLabel appends " Label ..."
	 * on the same line and ends it.
	 */
	private void writeColumn() throws IOException {
		String column = frame.getColumn();
		if(column!=null)
			writer.write("    Using Column " + column);
		if(frame.getLabel()==null)
			writer.write("\r\n");
	}

	private void writeLabel() throws IOException {
		String label = frame.getLabel();
		if(label!=null){
			writer.write(" Label " + label + "\r\n");
		}
	}

	private void writeLabelStyle() throws IOException {
		// just write out style
		String style = frame.getLabelStyle();
		if(style!=null){
			 writer.write("    Style " + style + "\r\n");
		}
	}
}
