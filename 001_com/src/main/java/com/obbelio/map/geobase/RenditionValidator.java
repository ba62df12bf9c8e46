/*
 * Validates a rendition style fragment against a DTD by wrapping it in an XML prolog and parsing
 * it with a validating SAX parser. validateString returns true only when parsing completes. Parser
 * setup problems, I/O failures and validity or well-formedness errors are logged and turn into
 * false.
 */
package com.obbelio.map.geobase;

import com.obbelio.util.Tools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RenditionValidator extends DefaultHandler {

	private static Log log;

	static {
		log = LogFactory.getLog(RenditionValidator.class);
	}

	/**
	 * The DTD path is built from filesHome when the instance is created, and the DOCTYPE names
	 * Style, so the fragment's root element must be Style to validate.
	 */
	private String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	"<!DOCTYPE Style SYSTEM 'jar:file:/" +
	Tools.getString("filesHome") +
	"/WEB-INF/lib/mxjdtds.jar!/MI_XML_Protocol_MapStyle_4_5.dtd'>";
	private String xmlString = null;
	private String xmlFooter = "";

	public RenditionValidator() {
		super();
	}

	public boolean validateString(String xmlString) {
		try {

			// Recoverable validation errors are rethrown so that, like fatal errors,
			// they make this return false.
			DefaultHandler handler = new DefaultHandler() {
				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}
			};
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without validation the parser would not check the DTD, and the error() override
			// would see no validity errors.
			factory.setValidating(true);

			StringReader sr = new StringReader(xmlHeader +
					xmlString +
					xmlFooter );
			SAXParser saxParser = null;			
			saxParser = factory.newSAXParser();

			saxParser.parse( new InputSource(sr), handler);

		} catch (SAXParseException spe) {
			// This is caught before SAXException because it is a subclass of it. Warnings are not
			// rethrown, so they never make validation fail.
			log.error("", spe);
			return false;
		}
		catch (ParserConfigurationException pce) {
			log.error("", pce);
			return false;
		}
		catch (SAXException se) {
			log.error("", se);
			return false;
		}
		catch (IOException ioe) {
			log.error("", ioe);
			return false;
		}
		return true;
	}
}
