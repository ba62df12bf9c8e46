/*
 * URL handler whose connections serve PNG chart images generated in process from the URL's query.
 */
package com.obbelio.net.koremlocal;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler 
{
    protected java.net.URLConnection openConnection(URL u) throws IOException
    {
        return new URLConnection(u);
    }
}
