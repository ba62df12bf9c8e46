/*
 * HTTP client for the publisher's server endpoints. Each URL is the servlet path from the context
 * plus /publisher.server./ and an operation name, resolved against the applet's document base and
 * passed through URLRewritingHelper before connecting. Replies are read as name=value lines into
 * Properties, which callers inspect for keys such as success.
 */
package com.obbelio.map.publisher.client;

import com.obbelio.applets.URLRewritingHelper;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherCommunicationDevice {
	private static Log log = LogFactory.getLog(PublisherCommunicationDevice.class);
	private Applet applet = null;
	private URLRewritingHelper urlRH = new URLRewritingHelper();
	private PublisherContext context = null;

	public PublisherCommunicationDevice(Applet applet, PublisherContext context) {
		this.applet = applet;
		this.context  = context;
	}

	public Properties getWorkspaceInfo(String key) throws IOException{
		StringBuffer sb = new StringBuffer();
		sb.append("?workspaceKey="+key);
		URL toURL = new URL(applet.getDocumentBase(), (String)context.getAttribute("servlet") + "/publisher.server./WorkspaceUpdateInfo"+ sb.toString());
		return sendHTTPRequest(toURL);
	}

	public void deleteRemoteFiles(String remoteDir){
		if(remoteDir!=null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("?operation=AbortTransfer");
			try{
				// The directory is URL-encoded as UTF-8; any failure is logged rather than thrown,
				// and a null directory sends nothing.
				sb.append("&remoteDir="+URLEncoder.encode(remoteDir,"utf-8"));
				URL toURL = new URL(applet.getDocumentBase(), (String)context.getAttribute("servlet") + "/publisher.server./AbortTransfer" + sb.toString());
				sendHTTPRequest(toURL);
			}catch (Exception e) {
				log.error(e);
			}		
		}

	}

	public boolean doPing()throws Exception
	{
		URL toURL = new URL(applet.getDocumentBase(), (String)context.getAttribute("servlet") + "/publisher.server./Ping");
		Properties props = sendHTTPRequest(toURL);
		// True only when the reply has success=true in any letter case; connection errors reach
		// the caller as exceptions.
		if("true".equalsIgnoreCase(props.getProperty("success")))
		{
			return true;
		}
		return false;
	}

	public Properties sendHTTPRequest(URL url)	throws IOException {
		URLConnection urlConnection = null;
		Properties props = new Properties();
		urlConnection = urlRH.rewrite(url, applet).openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(false);
		urlConnection.setUseCaches(false);
		BufferedReader br = null;
		try{			
			br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF8"));
			String line = null;
			// Each line splits at its first equals sign with both sides trimmed, so success = true
			// yields success -> true and a=b=c yields a -> b=c. Lines without an equals sign are
			// skipped, and a repeated key keeps its last value.
			while((line = br.readLine())!=null)
			{
				int index = line.indexOf("=");
				if(index!=-1)
					props.put(line.substring(0,index).trim(), line.substring(index+1).trim());
			}
		}finally{
			if(br!=null)
				br.close();
		}
		return props;
	}
	/**
	 * Posts every property as a name=value line ending in CRLF, encoded as UTF-8, in Hashtable
	 * enumeration order, then reads the reply with Properties.load.
	 */
	public Properties sendHTTPRequest(URL url, Properties properties) throws IOException 
	{
		URLConnection urlConnection = null;
		Properties props = null;
		urlConnection = urlRH.rewrite(url, applet).openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("Content-type", " application/binary");
		OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF8");
		try{	

			Enumeration keys = properties.keys();
			int i=0;
			while (keys.hasMoreElements()) {
				String name = (String) keys.nextElement();
				osw.write(name+"="+properties.getProperty(name)+"\r\n");
				i++;
			}
		}finally{
			osw.close();
		}

		try{
			DataInputStream dis = new DataInputStream(urlConnection.getInputStream());			
			props = new Properties();	
			try{
				props.load(dis);	
			}catch (SocketException e) {
				props.load(dis);	
			}finally{
				dis.close();
			}
		}catch (Throwable e) {
			log.error("Could not read properties from server.", e);
			if(props==null)
				props = new Properties();
			props.put("servletURL", "");
			props.put("finalWorkspaceKey", "");
		}
		return props;
	}	
	private boolean isJavaVersion6()
	{		
		String version = System.getProperty("java.version");		
		if(version.indexOf("1.6.")!=-1)
		{
			return true;
		}
		return false;
	}
	/**
	 * Streams the file in 1024-byte chunks to the ConvertToUnicode operation, naming its charset
	 * in a request header, and returns the reply stream; the caller must close both that stream
	 * and fis.
	 */
	public InputStream convertFileToUnicode(FileInputStream fis, String charset) throws IOException
	{
		URLConnection urlConnection = null;
		OutputStream os = null;
		URL toURL = new URL(applet.getDocumentBase(), (String)context.getAttribute("servlet") + "/publisher.server./ConvertToUnicode");
		log.debug("convertFileToUnicode:"+toURL);
		urlConnection = urlRH.rewrite(toURL, applet).openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("Content-type", " application/binary;charset=UTF8");
		urlConnection.setRequestProperty("charset", " "+charset);
		os = urlConnection.getOutputStream();
		try{

			byte[] buf = new byte[1024];
			int n = 0;
			while((n=fis.read(buf))>-1)
			{
				os.write(buf,0,n);
			}
		}finally{
			os.close();
		}
		return urlConnection.getInputStream();
	}
}
