package com.obbelio.publish.simple.client;

import com.obbelio.applets.URLRewritingHelper;

import java.applet.Applet;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishUtils
{
	private static Log log = LogFactory.getLog(PublishUtils.class);

	/**
	 * Converts a file stream to Unicode after having read it by calling the
	 * server's servlet, using an HTTP request.
	 * 
	 * @param applet
	 *            the called applet
	 * @param fis
	 *            the file inputStream
	 * @param charset
	 *            the file charset
	 * @return the file inputstream transformed in Unicode
	 * @throws IOException
	 */
	public static InputStream convertFileToUnicode(Applet applet, FileInputStream fis, String charset)
		throws IOException
	{
		URLConnection urlConnection = null;
		OutputStream os = null;

		URL toURL = new URL(applet.getDocumentBase(), "app/publisher.server./ConvertToUnicode");

		log.debug("convertFileToUnicode:" + toURL);

		urlConnection = new URLRewritingHelper().rewrite(toURL, applet).openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("Content-type", " application/binary;charset=UTF8");
		urlConnection.setRequestProperty("charset", " " + charset);

		os = urlConnection.getOutputStream();
		try
		{
			byte[] buf = new byte[1024];
			int n = 0;

			while((n = fis.read(buf)) > -1)
			{
				os.write(buf, 0, n);
			}
		}
		finally
		{
			os.close();
		}

		return urlConnection.getInputStream();
	}
}
