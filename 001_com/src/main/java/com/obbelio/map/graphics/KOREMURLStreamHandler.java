/*
 * Serves these URLs by fetching the same host, port and file over http and caching each response
 * body in a static map keyed by the http URL. The returned connection passes connect and header
 * lookups straight through. getInputStream downloads the body only the first time a given URL is
 * read, then gives every caller its own ByteArrayInputStream over the stored bytes.
 */
package com.obbelio.map.graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves obbelio URLs by fetching the same host, port and file over http.
 */
public class KOREMURLStreamHandler extends URLStreamHandler{
	final static Map imageMap = new HashMap();
	
	protected URLConnection openConnection(URL url) throws IOException {
		String host = url.getHost();
		int port = url.getPort();
		String file = url.getFile();
		
		// The port is copied as is, so a URL with no port (-1) uses the http default.
		URL newURL = new URL("http", host, port, file);
		final URLConnection physicConnection = newURL.openConnection();
		
		URLConnection connection = new URLConnection(url) {
			
			public void connect() throws IOException {
				physicConnection.connect();
			}
			
			public String getHeaderField(String name) {
				return physicConnection.getHeaderField(name);
			}
			
			public InputStream getInputStream() throws IOException {
				// The lock is held through the download, so concurrent readers of any URL wait,
				// and each URL is fetched once.
				synchronized (imageMap) {
				ByteArrayOutputStream baos = (ByteArrayOutputStream) imageMap.get(newURL);
					if (baos == null) {
						baos = new ByteArrayOutputStream(1024);
						InputStream is = physicConnection.getInputStream();
						for (int i = 0 ; (i = is.read()) != -1;) {
							baos.write(i);
						}
						is.close();
						baos.close();
						imageMap.put(newURL, baos);
					}
					return new ByteArrayInputStream(baos.toByteArray());
				}
			}
			};
		
		return connection;
	}
}
