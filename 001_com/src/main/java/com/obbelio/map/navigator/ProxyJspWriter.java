/*
 * Wraps a JspWriter and captures only String output: print, println and write of a String go into
 * a buffer, while other value types and the control calls go straight to the wrapped writer.
 * getString then returns the captured text escaped for use inside a javascript string.
 */
package com.obbelio.map.navigator;

import com.obbelio.util.Tools;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * This writer collects the strings written to it so they can be returned
 * escaped for use inside a javascript string. Other values are passed
 * to the wrapped writer.
 */
public class ProxyJspWriter extends JspWriter {

	private JspWriter writer = null;
	private StringBuffer sb = new StringBuffer();
	
	public ProxyJspWriter(JspWriter writer) {
		// Buffer size and auto-flush are copied from the wrapped writer so this writer reports the
		// same settings.
		super(writer.getBufferSize(), writer.isAutoFlush());
		this.writer = writer;
	}
	
	/**
	 * Replacements run in this order: a double quote becomes \" and the second step turns that
	 * into \\", CRLF becomes \\r\\n, and </script> becomes <\\/script>; e.g. a"b ends as a\\"b.
	 */
	public String getString() throws Exception{
		String tmp = sb.toString();
		tmp = Tools.replace(tmp, "\"", "\\\"");
		tmp = Tools.replace(tmp, "\\\"", "\\\\\"");
		tmp = Tools.replace(tmp, "\r\n", "\\\\r\\\\n");
		tmp = Tools.replace(tmp, "</script>", "<\\\\/script>");
		return tmp;
	}
	/**
	 * Only the wrapped writer is cleared; text already captured in sb stays and is still returned
	 * by getString.
	 */
	public void clear() throws IOException {
		writer.clear();
	}

	public void clearBuffer() throws IOException {
		writer.clearBuffer();
	}

	public void close() throws IOException {
		writer.close();
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public int getRemaining() {
		return writer.getRemaining();
	}

	public void newLine() throws IOException {
		writer.newLine();
	}

	public void print(Object obj) throws IOException {
		writer.print(obj);
	}

	public void print(double value) throws IOException {
		writer.print(value);
	}

	public void print(char value) throws IOException {
		writer.print(value);
	}

	public void print(float value) throws IOException {
		writer.print(value);
	}

	public void print(char[] values) throws IOException {
		writer.print(values);
	}

	public void print(long value) throws IOException {
		writer.print(value);
	}

	public void print(String str) throws IOException {
		sb.append(str);
	}

	public void print(boolean value) throws IOException {
		writer.print(value);
	}

	public void print(int value) throws IOException {
		writer.print(value);
	}

	/**
	 * Appends nothing, and println(String) adds no line break either, so captured lines run
	 * together.
	 */
	public void println() throws IOException {
		sb.append("");
	}

	public void println(double value) throws IOException {
		writer.println(value);
	}

	public void println(Object obj) throws IOException {
		writer.println(obj);
	}

	public void println(char value) throws IOException {
		writer.println(value);
	}

	public void println(float value) throws IOException {
		writer.println(value);
	}

	public void println(char[] values) throws IOException {
		writer.println(values);
	}

	public void println(long value) throws IOException {
		writer.println(value);
	}

	public void println(String str) throws IOException {
		sb.append(str);
	}

	public void println(boolean value) throws IOException {
		writer.println(value);
	}

	public void println(int value) throws IOException {
		writer.println(value);
	}

	/**
	 * Char-array writes skip the capture and go to the wrapped writer.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
		writer.write(cbuf, off, len);
	}

	public void write(String str) throws IOException {
		sb.append(str);
	}
}
