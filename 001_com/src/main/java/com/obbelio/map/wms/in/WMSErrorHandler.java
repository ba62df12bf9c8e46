/*
 * Handles SAX parser callbacks by logging each problem and rethrowing it, so that any warning,
 * error or fatal error stops the parse and reaches the caller as an exception.
 */
package com.obbelio.map.wms.in;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WMSErrorHandler implements ErrorHandler,WMSString {
	private static final Log log = LogFactory.getLog(WMSErrorHandler.class);

	/** 
	 * Logs the error and rethrows it.
	 **/
	@Override
	public void error (SAXParseException exception)
		throws SAXException
	{
		log.info ("WMSErrorHandler.error: "
			+ exception.getMessage());
		// Rethrowing makes even recoverable errors end the parse, so callers see every error as a
		// failure.
		throw exception;
	}
  
	/** 
	 * Logs the fatal error and rethrows it.
	 **/
	@Override
	public void fatalError (SAXParseException exception)
		throws SAXException
	{
		log.info ("WMSErrorHandler.fatalError: "
			+ exception.getMessage());
		throw exception;
	}

	/** 
	 * Logs the warning and rethrows it.
	 **/
	@Override
	public void warning (SAXParseException exception)
		throws SAXException
	{
		log.warn ("WMSErrorHandler.warning: "
			+ exception.getMessage());
		// A warning is logged at warn level but still thrown, so a document that only raises a
		// warning is also rejected.
		throw exception;
	}

}
