package com.obbelio.map.writer.wor;

import com.obbelio.map.om.CartographicLegendElement;
import com.obbelio.map.writer.AbstractWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one legend element line in the constructor. An element with a null description writes
 * nothing at all, not even its style.
 */
public class CartographicLegendElementWriter extends AbstractWriter{

	/** The CartographicLegend element object for this writer */
	private CartographicLegendElement element = null;
	
	/** writer object for writing the .wor file */
	private Writer writer = null;

	/** Constructor that takes the CartographicLegendElement we are to write. */
	public CartographicLegendElementWriter(CartographicLegendElement element, Writer writer) throws IOException{
		this.element = element;
		this.writer = writer;
		writeDescription();
	}

	private void writeDescription() throws IOException {
		String text = element.getDescription();
		if(text!=null){
			// The line is left open after the quoted text so that writeStyle finishes it with the
			// style and CRLF.
			writer.write("      Text \""); writeString(text, writer); writer.write("\" ");
			writeStyle();
		}
	}

	private void writeStyle() throws IOException {
		// objectType must be non-null because equalsIgnoreCase is called on it.
		String objectType = element.getObjectTypeString();
		String style = element.getStyle();
		// for Symbol there is NO object type
		if(!objectType.equalsIgnoreCase("Symbol"))
			writer.write(objectType + " " + style + "\r\n");
		else
			writer.write(style  + "\r\n");
	}
	
}
