/*
 * Serves each URL from an in-memory copy of its body. The constructor fetches the resource over
 * plain HTTP once and stores its bytes and content type in two static maps keyed by URL. Later
 * connections for an equal URL reuse those entries without any network access. getInputStream,
 * getContentLength and getContentType only read the maps, so they return data only after a
 * constructor has filled them. The remaining URLConnection methods are fixed stubs that return
 * constants, do nothing or throw UnsupportedOperationException.
 */
package com.obbelio.net.cachehttp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class URLConnection extends java.net.URLConnection
{
    
    private static final Log log = LogFactory.getLog(URLConnection.class);
    
    /**
     * Shared by all instances, and this class never evicts from it, so bodies stay cached for the
     * life of the class. The synchronized wrapper covers each single get and put call.
     */
    static final Map imageMap = Collections.synchronizedMap(new HashMap());
    /**
     * Filled in the same step as imageMap, so a URL with a cached body also has an entry here. The
     * stored value can be null when the server reports no content type.
     */
    static final Map contentTypeMap = Collections.synchronizedMap(new HashMap());
    
    URLConnection(URL u)
    {
        super(u);
        try {
            ByteArrayOutputStream baos = (ByteArrayOutputStream)imageMap.get(getURL());
            if (baos == null) {
                java.net.URLConnection conn=null;
                URL newURL = new URL("http",u.getHost(), u.getPort(), u.getFile());
                conn = newURL.openConnection();
                
                // 1024 is only the starting capacity; the buffer grows as the body is copied one
                // byte at a time.
                baos = new ByteArrayOutputStream(1024);
                InputStream is = conn.getInputStream();
                try {
                    int i=0;
                    while ((i=is.read())!=-1) {
                        baos.write(i);
                    }
                } finally {
                    is.close();
                }
                baos.close();
                
                // Both maps are written only after the whole body has been read, so a failed read
                // leaves no partial entry.
                imageMap.put(getURL(), baos);
                contentTypeMap.put(getURL(),conn.getContentType());
            }
        } catch (Throwable e) {
            // Any failure, even an Error, is logged and swallowed, so construction still succeeds.
            // The missing entry then shows up as an IOException from getInputStream and -1 from
            // getContentLength.
            log.error(e);
        }
    }
    
    /**
     * Nothing to open, since the constructor has already fetched the body.
     */
    public void connect() throws IOException
    {
        // noop
    }
    
    public OutputStream getOutputStream() throws IOException
    {
        throw new UnsupportedOperationException();
    }
    
    public void setDefaultUseCaches(boolean defaultusecaches)
    {
    }
    
    public long getIfModifiedSince()
    {
        throw new UnsupportedOperationException();
    }
    
    public Permission getPermission() throws IOException
    {
        return null;
    }
    
    public void setUseCaches(boolean usecaches)
    {
    }
    
    public void addRequestProperty(String key, String value)
    {
    }
    
    public Map getRequestProperties()
    {
        return null;
    }
    
    public boolean getDefaultUseCaches()
    {
        return false;
    }
    
    public boolean getDoOutput()
    {
        return false;
    }
    
    public long getDate()
    {
        return 0;
    }
    
    public long getHeaderFieldDate(String name, long defaultValue)
    {
        return 0;
    }
    
    public void setRequestProperty(String key, String value)
    {
    }
    
    public void setAllowUserInteraction(boolean allowuserinteraction)
    {
    }
    
    public String getHeaderField(int n)
    {
        throw new UnsupportedOperationException();
    }
    
    public String getHeaderField(String name)
    {
        throw new UnsupportedOperationException();
    }
    
    public Object getContent(Class[] classes) throws IOException
    {
        throw new UnsupportedOperationException();
    }
    
    public String getHeaderFieldKey(int n)
    {
        throw new UnsupportedOperationException();
    }
    
    public long getExpiration()
    {
        return 0;
    }
    
    public void setDoInput(boolean doinput)
    {
    }
    
    public boolean getUseCaches()
    {
        return true;
    }
    
    public Object getContent() throws IOException
    {
        throw new UnsupportedOperationException();
    }
    
    public boolean getDoInput()
    {
        return true;
    }
    
    public long getLastModified()
    {
        return 0;
    }
    
    public String getContentType()
    {
        return (String)contentTypeMap.get(getURL());
    }
    
    public Map getHeaderFields()
    {
        return null;
    }
    
    public void setDoOutput(boolean dooutput)
    {
    }
    
    public InputStream getInputStream() throws IOException
    {
        ByteArrayOutputStream baos = (ByteArrayOutputStream)imageMap.get(getURL());
        if (baos == null) {
            throw new IOException("Resource could not be loaded: " + getURL());
        }
        // Each call gets a fresh stream over a copy of the cached bytes, so several readers can
        // read the same resource independently.
        return new ByteArrayInputStream(baos.toByteArray());
    }
    
    public String getRequestProperty(String key)
    {
        return null;
    }
    
    public int getHeaderFieldInt(String name, int defaultValue)
    {
        return -1;
    }
    
    public void setIfModifiedSince(long ifmodifiedsince)
    {
    }
    
    public String getContentEncoding()
    {
        return null;
    }
    
    public boolean getAllowUserInteraction()
    {
        return false;
    }
    
    public int getContentLength()
    {
        ByteArrayOutputStream baos = (ByteArrayOutputStream)imageMap.get(getURL());
        return baos == null ? -1 : baos.size();
    }
    
}
