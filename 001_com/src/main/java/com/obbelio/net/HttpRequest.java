/*
 * Builds an HTTP request from a URL, headers and form parameters, and sends it as a POST through
 * URLConnection. Headers and parameters are stored in hashtables until getInputStream is called.
 * That call applies the headers, writes the URL-encoded parameters as the body, and returns the
 * response stream. toString renders the same parameters as a query string appended to the URL.
 */
package com.obbelio.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase usada para crear requests HTTP ya sea GET o POST.
 * 
 *
 */
public class HttpRequest {
    private static Log log=LogFactory.getLog(HttpRequest.class);
    
    private String url=null;

    private Hashtable hashParams=new Hashtable();

    private Hashtable hashHeaders=new Hashtable();

    public HttpRequest(String url) {
        this.url=url;
    }

    public void addHeader(String key, String value) {
        // Adding the same key again replaces the earlier value. A null key or value throws
        // NullPointerException, as Hashtable requires.
        this.hashHeaders.put(key, value);
    }

    public void addParameter(String key, double value) {
        this.addParameter(key, value+"");
    }

    public void addParameter(String key, int value) {
        this.addParameter(key, value+"");
    }

    public void addParameter(String key, String value) {
        this.hashParams.put(key, value);
    }

    public InputStream getInputStream() throws Exception, MalformedURLException {
        URLConnection urlConnection=new URL(this.url).openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", " application/x-www-form-urlencoded");

        Enumeration e=this.hashHeaders.keys();
        while (e.hasMoreElements()) {
            String key=(String) e.nextElement();
            String value=(String) this.hashHeaders.get(key);
            // Each header value is sent with a leading space, in the same way as the Content-Type
            // value above.
            urlConnection.setRequestProperty(key, " "+value);
        }

        String s=this.buildQueryString();

        // With no parameters, no body is written, and the connection is only opened when the input
        // stream is requested.
        if (s.length()>0) {
            OutputStream os=urlConnection.getOutputStream();
            os.write(s.getBytes());
            os.close();
        }

        return urlConnection.getInputStream();
    }

    private String buildQueryString() throws MalformedURLException, UnsupportedEncodingException {
        if (this.hashParams.size()==0) {
            return "";
        }

        StringBuffer params=new StringBuffer();

        Enumeration e=this.hashParams.keys();
        while (e.hasMoreElements()) {
            String key=(String) e.nextElement();
            String value=(String) this.hashParams.get(key);
            // Pair order follows the Hashtable enumeration, so it is not the order of insertion.
            // For example, a=1 and b="x y" give "a=1&b=x+y&" before the trim below.
            params.append(key+"="+URLEncoder.encode(value, "utf-8")+"&");
        }

        // Removes the trailing "&" left by the loop. The empty case returned earlier, so the
        // length here is at least 1.
        params.setLength(params.length()-1);

        return params.toString();
    }

    public String toString() {
        String qs="";

        try {
            qs=this.buildQueryString();
        } catch (Exception e) {
            log.error("",e);
        }

        // A URL without parameters is returned unchanged. An encoding failure is logged and also
        // leaves just the URL.
        return qs.length()>0 ? this.url+"?"+qs : this.url;
    }
}
