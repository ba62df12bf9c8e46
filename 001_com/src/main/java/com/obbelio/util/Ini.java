/*
 * Reads settings from the "config" resource bundle, loaded once in the constructor. get returns
 * null for a null key or a missing key. If loading fails, the error is logged and bundle stays
 * null.
 */
package com.obbelio.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


public class Ini
{
	private static Log log = LogFactory.getLog(Log.class);

	private ResourceBundle bundle = null;
	private String bundleName = "config";
	
	public Ini() throws IOException
	{
		try
		{
			bundle = ResourceBundle.getBundle(bundleName);
		}  
		catch (Exception e)
		{
			log.error(e);
		}
	}

	public String get(String key)
	{
		try {
			// A null key is answered with null before the bundle is consulted, so getString never
			// receives null.
			return key == null ? null : bundle.getString(key);
		}
		catch (MissingResourceException e) {
			log.debug("Cannot find ressource (" + key + ") in the '" + bundleName + ".properties' file");
			return null;
		}
		
	}
	
	public Enumeration getKeys() {
		return bundle.getKeys();
	}

	public String toString()
	{
		return bundle.toString();
	}
}
