/*
 * Servlet exception whose message is the error key prefixed with "key = "; for example, key
 * notFound gives "key = notFound". The stack-trace printers also report the root cause passed to
 * the two-argument constructor.
 */
package com.obbelio.map.server;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to wrap MapException thrown by the server Servlets
 */
public class MapException extends ServletException
{
	// Used to log error messages
	private static final Log log = LogFactory.getLog(MapException.class);
	
    public MapException(String key) {
        super("key = " + key);
	}
    
    public MapException(String key , Throwable cause) {
        super("key = " + key , cause);
	}
	
	
	public void printStackTrace() {
		super.printStackTrace();
		// This no-argument variant only logs the cause's text at debug level. The stream variants
		// print the cause's full trace after "Caused by : ".
		if (getRootCause()!=null) {
			log.debug("Caused by : " + getRootCause());
		}
	}
	
	public void printStackTrace(PrintStream p) {
		super.printStackTrace(p);
		if (getRootCause()!=null) {
			p.println("Caused by : ");
			getRootCause().printStackTrace(p);
		}
	}
	
	public void printStackTrace(PrintWriter p) {
		super.printStackTrace(p);
		if (getRootCause()!=null) {
			p.println("Caused by : ");
			getRootCause().printStackTrace(p);
		}
	}
}
