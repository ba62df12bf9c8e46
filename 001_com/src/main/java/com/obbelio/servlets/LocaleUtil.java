/*
 * Resolves a URI to the most specific localized variant of the file that exists under a context
 * directory, by inserting locale suffixes before the extension.
 */
package com.obbelio.servlets;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

public class LocaleUtil
{
	public static final String PREFERRED_LOCALE = "preferredLocale";
	/**
	 * For "/a.jsp" and locale fr_CA, tries a_fr_CA.jsp, then a_fr.jsp, then a.jsp, and returns the
	 * first that exists. If none exists it throws RuntimeException. A URI that ends in none of the
	 * listed extensions and not in "jsp" comes back unchanged.
	 */
	public static String find(Locale locale, String contextPath, String uriToFind)
	{
		String extension = "jsp";
		String uriLocalized = uriToFind;
		Vector v = new Vector();
                v.addElement(".jsp");
                v.addElement(".jspf");
                v.addElement(".js");
                v.addElement(".java");
                v.addElement(".inc");
                v.addElement(".gif");
                v.addElement(".png");
                v.addElement(".flv");
                v.addElement(".swf");

		for (int i=0;i<v.size();i++)
		{
			if (uriToFind.endsWith((String)v.elementAt(i))) extension = (String)v.elementAt(i);
		}

		if (uriToFind.endsWith(extension))
		{
			String base = uriToFind.substring(0,uriToFind.length()-extension.length());
			String strLocale = "_"+locale.toString();
			// Each pass cuts the suffix at its last '_': "_fr_CA" becomes "_fr", then "", which
			// ends the loop.
			while (strLocale.length()>0)
			{
				File file = new File(contextPath,base+strLocale+extension);
				if (file.exists()) break;
				int index = strLocale.lastIndexOf('_');
				strLocale = strLocale.substring(0,index);
			}
			File file = new File(contextPath,base+strLocale+extension);
			if (file.exists())
			{
				uriLocalized = base+strLocale+extension;
			}
                        else throw new RuntimeException("File not found :"+file.toString());

		}
		return uriLocalized;
	}
}
