package com.obbelio.map.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * Base of the workspace (.wor) writers.
 */
public abstract class AbstractWriter {

	/**
	 * Writes the text of a quoted string: each double quote inside is doubled, which is how the
	 * .wor parser reads a quote back ("a ""b""" gives a "b").
	 */
	protected void writeString(String text, Writer writer) throws IOException {
		writer.write(text.replace("\"", "\"\""));
	}
}
