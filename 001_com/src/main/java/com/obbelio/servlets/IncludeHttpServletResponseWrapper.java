/*
 * Captures everything written to a response in memory and hands it to a JSP page's output instead
 * of the client. Character output collects in a StringWriter. Byte output collects separately and
 * is decoded into that same writer on flush, using the wrapped response's encoding. flushBuffer
 * and copyBufferToParentContext push the captured text to the page context's writer.
 */
package com.obbelio.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.PageContext;

public class IncludeHttpServletResponseWrapper
    extends HttpServletResponseWrapper {

	private HttpServletResponse response;
	private StringWriter writer = new StringWriter();
	private java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
	private PrintWriter printWriter = new PrintWriter(writer);
	private ServletOutputStream sos = new IncludeServletOutputStream();
	private PageContext pageContext = null;

	class IncludeServletOutputStream extends ServletOutputStream {


		public void write(int b) throws java.io.IOException {
			bytes.write(b);
		}

		public void flush() throws java.io.IOException {
			if (bytes.size() > 0) {
				// Bytes are decoded only on flush, so text and byte output end up in flush order,
				// not write order.
				writer.write(bytes.toString(getCharacterEncoding()));
				bytes.reset();
			}
		}
	}

	public IncludeHttpServletResponseWrapper(javax.servlet.jsp.PageContext pageContext, HttpServletResponse response) {

		super(response);
		this.response = response;

		this.pageContext = pageContext;


	}

	public javax.servlet.ServletOutputStream getOutputStream() throws java.io.IOException {
		return sos;
	}

	public void setBufferSize(int param) {
		super.setBufferSize(param);

	}

	public void reset() {
		super.reset();
		writer.getBuffer().setLength(0);
		bytes.reset();

	}

	public java.io.PrintWriter getWriter() throws java.io.IOException {
		return printWriter;
	}

	public void resetBuffer() {
		writer.getBuffer().setLength(0);
		bytes.reset();

	}

	public String getCharacterEncoding() {
		return response.getCharacterEncoding();
	}

	public void flushBuffer() throws java.io.IOException {
		printWriter.flush();
		sos.flush();
		// Both sinks are flushed first so no pending output is lost. The writer is then emptied so
		// a later flush does not repeat it.
		pageContext.getOut().write(writer.toString());
		pageContext.getOut().flush();
		writer.getBuffer().setLength(0);

	}

	public boolean isCommitted() {
		return response.isCommitted();
	}

	public int getBufferSize() {
		// Reports the number of characters captured so far, not the size set by setBufferSize.
		return writer.getBuffer().length();
	}

	public void copyBufferToParentContext() throws IOException {
		printWriter.flush();
		sos.flush();

		// Unlike flushBuffer, this does not clear the capture, so a second call writes the same
		// text again.
		pageContext.getOut().write(writer.toString());

	}

}
