package com.obbelio.map.graphics;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KOREMURLStreamHandlerFactory implements URLStreamHandlerFactory {
	private static Log log = LogFactory
	.getLog(KOREMURLStreamHandlerFactory.class);
	/**
	 * Only "obbelio" is handled. Returning null lets the JVM fall back to its default handler for
	 * other protocols.
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (protocol.equals("obbelio")){
			return new KOREMURLStreamHandler();
		}
		return null;
	}

}
