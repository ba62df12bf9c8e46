/*
 * Writes a result document as XML to the servlet response by running an identity transform from
 * the DOM into the response output stream. The content type is not set here, and the caller must
 * set it first.
 */
package com.obbelio.locate;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * this class ist the default implementation 
 */
public class SendXMLCommand implements SendCommand {
	private static Log log = LogFactory.getLog(SendXMLCommand.class);

	/**
	 * write the results as XML to the servlet response.
	 * 
	 * @param results
	 * @param response
	 */
	public void process(Document results, HttpServletResponse response) {

		try {

			Transformer transformer = null;
			TransformerFactory transFactory = TransformerFactory.newInstance();
			// A transformer made without a stylesheet copies the tree unchanged.
			transformer = transFactory.newTransformer();
			DOMSource source = new DOMSource(results);

			transformer.transform(source, new StreamResult(response
					.getOutputStream()));



		} catch (Exception e) {
			// Errors are logged but not rethrown, so the client may receive an empty or partly
			// written body.
			log.error("", e);
		}

	}

}
