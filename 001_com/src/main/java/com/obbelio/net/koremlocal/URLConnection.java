/*
 * Serves PNG chart images generated in-process for each URL, rather than fetched from a network.
 * On a cache miss, the constructor loads GetContentCommand by name through a class loader, passes
 * it the URL by reflection and caches the non-empty result. getInputStream, getContent and
 * getContentLength then read only that cache. The remaining URLConnection methods are fixed stubs
 * that return constants, do nothing or throw UnsupportedOperationException.
 */
package com.obbelio.net.koremlocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.Permission;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import sun.awt.image.ByteArrayImageSource;

public class URLConnection extends java.net.URLConnection
{
    static final String GET_CONTENT_COMMAND = "com.obbelio.net.koremlocal.GetContentCommand";
    /**
     * Weak keys let an entry go once no strong reference to its key URL object remains. After
     * that, the next constructor for that URL regenerates the image. Lookups still match by URL
     * equality.
     */
    static final Map imageMap = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Public so a caller can set it before the first connection. Otherwise, the first constructor
     * that misses the cache fixes it to that thread's context class loader for all later
     * connections.
     */
    public static ClassLoader loader=null;
    
    URLConnection(URL u)
    {
        super(u);
        try {
            byte[] b = (byte[])imageMap.get(getURL());
            if (b == null) {
                //the loader has to have access to GET_CONTENT_COMMAND; it is loaded reflectively
                if (loader==null) loader = Thread.currentThread().getContextClassLoader();
                // newInstance needs a public no-argument constructor, which GetContentCommand has
                // by default.
                Object o = loader.loadClass(GET_CONTENT_COMMAND).newInstance();
                Method m = o.getClass().getMethod("setURL", new Class[] {URL.class});
                m.invoke(o, new Object[] {u});
                m = o.getClass().getMethod("getContent",new Class[0]);
                b = (byte[]) m.invoke(o,new Object[0]);
                // Null and empty results are turned into exceptions here, so only non-empty images
                // are ever cached.
                if (b == null) throw new NullPointerException();
                if (b.length == 0) throw new RuntimeException(getURL().toString());
                imageMap.put(getURL(), b);
            }
        } catch (Throwable e) {
            System.err.println("Error in koremlocal.URLConnection constructor: "+e.getMessage());
            e.printStackTrace();
        }
    }
    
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
        //returns an image source over the cached bytes
        try {
            byte[] ba = (byte[])imageMap.get(getURL());
            if (ba == null) throw new RuntimeException();
            if (ba.length == 0) throw new RuntimeException();
            // ByteArrayImageSource is an ImageProducer from the JDK's internal sun.awt.image
            // package, here covering the whole array.
            return new ByteArrayImageSource(ba,0,ba.length);
        } catch (Throwable e) {
            System.err.println("Error in koremlocal.URLConnection getContent: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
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
        // Fixed rather than looked up, since every cached entry comes from GetContentCommand,
        // which encodes only PNG.
        return "image/png";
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
        byte[] baos = (byte[])imageMap.get(getURL());
        if (baos == null) throw new IOException("No image for " + getURL());
        // The stream reads the cached array itself, without copying it.
        return new ByteArrayInputStream(baos);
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
        byte[] b = (byte[])imageMap.get(getURL());
        return b == null ? -1 : b.length;
    }  
}
