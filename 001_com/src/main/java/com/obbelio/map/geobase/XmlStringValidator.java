package com.obbelio.map.geobase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlStringValidator extends DefaultHandler {
	/** Commons Logging instance. **/
	private static Log log = LogFactory.getLog(XmlStringValidator.class);

	public static final String DEFAULT_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE DOCUMENT [";
	public static final String DEFAULT_DTD_FOOTER="]>";

	String  tempURL = "jar:file:/c:/dev/PUSHnSEE40/WEB-INF/lib/xmljar.jar!/simple_dtd.dtd";

	/**
	 *  validate string in xmlString using the DTD read from dtdURL:
	 *  the DTD is written as internal subset into a new temporary file in "c:\temp",
	 *  followed by the String in xmlString, and that file is parsed
	 *
	 */
	public boolean validateString(String xmlString, String dtdURL) throws SAXException, MalformedURLException, IOException, Exception {
		//create a DefaultHandler, a temporary File 
		DefaultHandler handler = new DefaultHandler() {
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
		};
		File tempFile = File.createTempFile("blankFile", ".txt", new File("c:\\temp"));
		//Set up the factory 
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating( true );
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		//create an input stream using inputStream URL 
		URL url = null;
		InputStream in = null;
		SAXParser saxParser=null;
		try {
		url = new URL(dtdURL);
		//create an input stream from the given url
		in = url.openStream();

		buildXmlInput(DEFAULT_HEADER, tempFile, xmlString, in, DEFAULT_DTD_FOOTER);

		saxParser = factory.newSAXParser();
		saxParser.parse(tempFile, handler);
		} finally {
			tempFile.delete();
			if (in != null) {
				in.close();
			}
		}

		return true;
	}


	private void buildXmlInput(String head, File out, String xmlString, InputStream dtd, String footer) {
		OutputStreamWriter output = null;
		try {
			InputStreamReader ipsr=new InputStreamReader(dtd);            
			BufferedReader br=new BufferedReader(ipsr);
			output= new OutputStreamWriter(new FileOutputStream(out), "UTF-8"); 
			BufferedWriter bw = new BufferedWriter(output);
			String str;
			output.write(head+"\r\n");
			while ((str = br.readLine()) != null)
				   output.write(str+"\r\n");
			output.write(footer);
			output.write(xmlString+"\r\n");
			output.close();

		} catch (IOException e) {
			log.error("", e);
			throw new RuntimeException(e);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					log.error("", e);
				}
			}
		}
	}
} // end of XmlStringValidator class
