/*
 * Concrete handler that drains the piped stream handed to it by the inherited run method, logging
 * each byte as a character at trace level until end of stream.
 */
package com.obbelio.net;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DumbOverHttpInputStreamHandler extends OverHttpInputStreamHandler {
    /**
	 * Logger utilizado para el debug de esta clase.
	 * 
	 */
	private static Log log=LogFactory.getLog(DumbOverHttpInputStreamHandler.class);

	public DumbOverHttpInputStreamHandler() throws IOException {
    }

    public void handleInputStream(InputStream is) {
    	DumbOverHttpInputStreamHandler.log.trace("handleInputStream");

        int c=0;

        try {
            while ((c=is.read())!=-1) {
            	DumbOverHttpInputStreamHandler.log.trace(""+(char) c);
            }
        } catch (Exception e) {
        	// Read failures are logged and end the method; nothing is rethrown to the thread.
        	DumbOverHttpInputStreamHandler.log.error("",e);
        }
    }
}
