/*
 * Streams written bytes to a servlet in blocks over HTTP. The first write makes a handshake POST
 * that names the handler class, and the reply gives a handler key and a block size; the block size
 * replaces the buffer. After that, each full buffer, flush or close sends the buffered bytes in a
 * separate POST that carries the key in a header, so the servlet can join the blocks back into one
 * stream. The buffer, its fill count and the key (fetched once per stream) are the state shared
 * across calls.
 */
package com.obbelio.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/** it takes any data, cuts it into block and sends them to remote (servlet).
    
 *  The servlet by means of OverHttpInputStream joins them to one input stream.
 */
public class OverHttpOutputStream extends OutputStream
{
    private int blockNumber = 1;
    /** parameter class for servlet (name of the handler class is sent to servlet).
     */
    public static final String PARAM_CLASS = "class";
    public static final String HANDLER_CLASS = "class";
    public static final String CONTENT_TYPE_HEADER = "Content-type";
    public static final String BINARY_TYPE = "application/binary";
    /**
     * Name of the request header that carries the handler key on each block POST.
     */
    public static final String HANDLER = "OverHttpOutputStreamHandler";
    
    /**
     * Initial capacity only; the handshake in requestHandlerKey replaces this array with one of
     * the size the servlet returns.
     */
    private byte[] buffer = new byte[10240];
    private int bytesCount = 0;
    private String handlerClassName;
    private String handlerKey;
    private URL servletURL;
    
    /**
        @param servlet - servlet URL.
        @param handlerClassName - for example: "com.my.pack.MyHandler".
    */
    public OverHttpOutputStream(URL servlet, String handlerClassName)
    {
        servletURL = servlet;
        this.handlerClassName = handlerClassName;
    }

    public void close() throws IOException
    {
        // Flushing first sends any bytes still buffered to the servlet before the fields holding
        // the buffer, URL and key are cleared.
        flush();
        buffer = null;
        blockNumber = 0;
        bytesCount = 0;
        servletURL = null;
        handlerClassName = null;
        handlerKey = null;
    }

    String cookie;
    public String extractCookie(String session)
    {
 		// Splits on both ';' and '=', so "sid=abc; Path=/x" yields "sid", "abc", " Path", "/x" and
 		// returns "0;sid=abc;/x"; fewer than four tokens makes nextToken throw.
 		StringTokenizer st = new StringTokenizer(session,";=",false);
        String name = st.nextToken();
        String value = st.nextToken();
        st.nextToken();
        String pathvalue = st.nextToken();       
        return new String("0;" + name + "=" + value + ";" + pathvalue);
    }
    
    public void flush() throws IOException
    {
        // Nothing is sent for an empty buffer, so repeated flushes post no empty blocks.
        if(bytesCount > 0)
            sendBufferToServlet();
    }

    private String getHandlerKey() throws IOException
    {
        if(handlerKey == null) requestHandlerKey();
        return handlerKey;
    }

    /** gets the key and the size. It is called when must transfer the first 
        buffer, thus handlerKey is null. */
    public void requestHandlerKey() throws IOException
    {
        //-----------------------------
        //prepare the server connection
        URLConnection handshakeConnection = servletURL.openConnection();
        handshakeConnection.setDoOutput(true);
        handshakeConnection.setDoInput(true);
        handshakeConnection.setUseCaches(false);
        // Form body naming the handler class, e.g. "class=com.my.pack.MyHandler".
        String urlParamString = new String(PARAM_CLASS+"="+ handlerClassName);
        handshakeConnection.setRequestProperty(
                                 CONTENT_TYPE_HEADER,
                                 " application/x-www-form-urlencoded");
        //-----------------------------
        //send data
        OutputStream os = handshakeConnection.getOutputStream();
        try { os.write(urlParamString.getBytes()); }
        finally { os.close(); }
        
        //-----------------------------
        //get session key
        String handlerKey = null;
        InputStream is = handshakeConnection.getInputStream();
        try
        {
            DataInputStream dis = new DataInputStream(is);
            // The reply is one UTF string "key;size", and the size sets the block length, e.g.
            // "k1;4096" gives a 4096-byte buffer. Because the buffer is replaced here, the key
            // must be fetched before any byte is stored.
            String keyStr = dis.readUTF();
            StringTokenizer tok = new StringTokenizer(keyStr, ";");
            handlerKey = tok.nextToken();
            String size = tok.nextToken();
            buffer = new byte[Integer.parseInt(size)];
        } finally { is.close(); }
        
        // Assigned only after the reply was read, so a failed handshake leaves handlerKey null and
        // the next write tries again.
        this.handlerKey = handlerKey;
    }

    /**
     *  1) setup
     *  2) send data to servlet
     *  3) read the servlet's reply
     *  4) reset the buffer count.
     */
    public void sendBufferToServlet() throws IOException
    {
        URLConnection servletConnection = servletURL.openConnection();
        servletConnection.setDoOutput(true);
        servletConnection.setDoInput(true);
        servletConnection.setUseCaches(false);
        // Header values are sent with a leading space after the name.
        servletConnection.setRequestProperty(HANDLER,
                                             " "+ getHandlerKey());
        servletConnection.setRequestProperty(CONTENT_TYPE_HEADER,
                                             " "+ BINARY_TYPE);
        servletConnection.setRequestProperty("content-length",
                                             " "+ String.valueOf(bytesCount));
        OutputStream os = servletConnection.getOutputStream();
        try { os.write(buffer, 0, bytesCount); } finally { os.close(); }
        
        //-----------------------------
        //read the reply
        String ret = null;
        InputStream is = servletConnection.getInputStream();
        try
        {
            DataInputStream dis = new DataInputStream(is);
            // One reply line is read before the count is reset; if reading the reply throws,
            // bytesCount stays unchanged and the same block is sent again on the next flush.
            ret = dis.readLine();
        }
        finally { is.close(); }

        bytesCount = 0;
    }
    
    public void write(int b) throws IOException
    {
        // Makes sure the servlet-sized buffer exists before the first byte is stored.
        if(handlerKey == null) requestHandlerKey();
        // With a 4-byte buffer, the fifth write sends the four stored bytes and then stores the
        // fifth byte at index 0.
        if(buffer.length == bytesCount) flush();
        buffer[bytesCount++] = (byte)b;
    }
}
