package com.obbelio.publish.simple.client;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommunicationUtils
{
	private static Log log = LogFactory.getLog(CommunicationUtils.class);

	/**
	 * Sends an HTTP Get request and returns the server's response in a
	 * Properties object.
	 * 
	 * @param url
	 *            the url to be called
	 * @return a Properties object
	 * @throws IOException
	 */
	public static Properties sendHTTPRequest(URL url) throws IOException
	{
		URLConnection urlConnection = null;
		Properties props = null;

		props = new Properties();
		urlConnection = url.openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(false);
		urlConnection.setUseCaches(false);

		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF8"));
			String line = null;

			while((line = br.readLine()) != null)
			{
				log.info("PROP: " + line);
				int index = line.indexOf("=");
				if(index != -1)
				{
					props.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			}
		}
		catch(Exception e)
		{
			log.error("Error calling server at : " + url.getPath(), e);

			props.put("errors", "true");
			props.put("error1", e.getMessage());
		}
		finally
		{
			if(br != null)
				br.close();
		}

		return props;
	}

	/**
	 * Sends an HTTP POST request and returns the server's response in a
	 * Properties object.
	 * 
	 * @param url
	 *            the url to be called
	 * @param properties
	 *            parameters posted to the server
	 * @return a Properties object
	 * @throws IOException
	 */
	public static Properties sendHTTPRequest(URL url, Properties properties) throws IOException
	{
		URLConnection urlConnection = null;
		DataInputStream dis = null;
		Properties props = new Properties();

		urlConnection = url.openConnection();

		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("Content-type", " application/binary");

		OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF8");
		try
		{
			Enumeration en = properties.keys();
			int i = 0;

			while(en.hasMoreElements())
			{
				String name = (String)en.nextElement();
				osw.write(name + "=" + properties.getProperty(name) + "\r\n");
				i++;
			}
		}
		catch(Exception e)
		{
			log.error("Error calling server : " + url.getPath(), e);

			props.put("errors", "true");
			props.put("error1", e.getMessage());
		}
		finally
		{
			osw.close();
		}

		dis = new DataInputStream(urlConnection.getInputStream());

		try
		{
			props.load(dis);
		}
		catch(SocketException e)
		{
			// retry once on a socket failure
			props.load(dis);
		}
		finally
		{
			dis.close();
		}
		return props;
	}
}
