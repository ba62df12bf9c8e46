package com.obbelio.net;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpMultipartRequest extends Observable implements Observer {
    /**
	 * Logger utilizado para el debug de esta clase.
	 * 
	 */
	private static Log log=LogFactory.getLog(HttpMultipartRequest.class);

	/** The url used to submit the form */
    private URL m_url = null;
    /** variable that indicates the boundary between parameters */
    private String m_boundary = null;
    /** array with the parameters of the submission */
    private Vector m_params = new Vector();
    /** controls if parameters added have changed */
    private boolean m_paramsChanged = true;
    /** the content length of this request */
    private long m_contentLength = 0;
    /** determines if we are using URLConnection of normal POST */
    private boolean useURLConnection = false;
    /** determines if we use proxy or not when writing the resquest header */
    private boolean useProxy = false;

    /**
     * Costruye un nuevo objeto HttpMultipartRequest.
     * Se usa el boundary "-------------------------10823222115301".
     * 
     * @param url URL al cual pedir el contenido.
     */
    public HttpMultipartRequest(URL url) {
        this(url,"-------------------------10823222115301",false,false);
    }

    /**
     * Constructor
     *
     * @param url
     *  url to send the request to
     * @param strBoundary
     *  boundary used in the request
     * @param useURLConnection
     *  true if the http header is written by an URLConnection
     * @param useProxy
     *  true if the full url is written in the request header
     */
    public HttpMultipartRequest(URL url, String strBoundary,boolean useURLConnection,boolean useProxy) {
        m_url = url;
        m_boundary = strBoundary;
        this.useURLConnection=useURLConnection;
        this.useProxy=useProxy;
    }
    
    /**
     * Constructor
     *
     * @param url
     *  url to send the request to
     * @param useURLConnection
     *  true if the http header is written by an URLConnection
     * @param useProxy
     *  true if the full url is written in the request header
     */
    public HttpMultipartRequest(URL url,boolean useURLConnection,boolean useProxy) {
        this(url, "-------------------------10823222115301",useURLConnection,useProxy);
    }

    /**
     * Adds a parameter to the request where the parameter type is File
     *
     * @param strParamName
     *  name of the parameter
     * @param file
     *  value of the parameter
     */
    public void addParameter(String strParamName, File file) {
        HttpMultipartRequestParam multParam = new HttpMultipartRequestParam(this, strParamName, file);
        m_params.addElement(multParam);
        m_paramsChanged = true;
    }

    /**
     * Adds a parameter to the request where the parameter type is String
     *
     * @param strParamName
     *  name of the parameter
     * @param strData
     *  value of the parameter
     */
    public void addParameter(String strParamName, String strData) {
        HttpMultipartRequestParam multParam = new HttpMultipartRequestParam(this, strParamName, strData);
        m_params.addElement(multParam);
        m_paramsChanged = true;
    }

    /**
     * Finalize method
     */
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns the boundary used in the request
     *
     * @return
     *  the boundary used in the request
     */
    public String getBoundary() {
        return m_boundary;
    }

    /**
     * Returns the current content length of the request
     *
     * @return
     *  the current content length of the request
     */
    public long getContentLength() {
        // if the parameters have not changed
        // then return the previous calculated content length
        if (m_paramsChanged) {
            // otherwise calculate the content length
            m_contentLength = 0;
            long lParamContentLength = 0;
            for (int i=0; i < m_params.size(); i++) {
                lParamContentLength = 0;
                HttpMultipartRequestParam param = (HttpMultipartRequestParam) m_params.elementAt(i);
                lParamContentLength = param.getLength();
                m_contentLength += lParamContentLength;
            }

            // add 6 for the close delim ("--")
            // and the end of line
            m_contentLength += (6 + getBoundary().length());
            m_paramsChanged = false;
        }

        return m_contentLength;
    }

    /**
     * Generates a header for the submission
     *
     * @return
     *  header for the submission
     */
    public String getHeader() {
    	StringWriter swHeader = new StringWriter();
		try {
				swHeader.write("POST ");
				if (!useProxy) swHeader.write(m_url.getFile());
				else swHeader.write(m_url.toString());
				swHeader.write(" HTTP/1.0\r\n");
		        swHeader.write("Content-type: multipart/form-data; boundary=" + getBoundary());
		        swHeader.write("\r\n");
		        swHeader.write("Content-Length: "+ getContentLength());
		        swHeader.write("\r\n");
	            if (m_url.getPort()!=80 && m_url.getPort()!=-1) swHeader.write("HOST: "+m_url.getHost()+":"+m_url.getPort());
		        else swHeader.write("HOST: "+m_url.getHost());
	            swHeader.write("\r\n");
		        swHeader.write("\r\n");
	
				swHeader.close();
		} catch (IOException e) {
			HttpMultipartRequest.log.error("",e);
		}
        return swHeader.toString();
    }
    
    /**
     * Returns if the current instance of this object uses proxy or not.
     *
     *   
     * @return boolean 
     *											True if we use proxy in this object instance or not.
     */
    public boolean getUseProxy() {
        return this.useProxy;
    }

    /**
     * Devuelve si esta instancia de esta clase utiliza o no URLConnection para su comunicación. 
     *
     * @return
     *  True si se va a utilizar URLConnection o False por el contrario.
     */
    public boolean getUseURLConnection() {
        return this.useURLConnection;
    }


    /**
     * Sets a new boundary for this request.
     *
     * @param newM_boundary
     *  new boundary for this request
     */
    public void setBoundary(String newM_boundary) {
        m_boundary = newM_boundary;
        m_paramsChanged = true;
    }

    /**
     * Sets if we are using proxy or not in this current instance of this class. 
     *
     *@param useProxy						True if we'll use proxy or False otherwise (default).
     */
    public void setUseProxy(boolean useProxy) {
        this.useProxy=useProxy;
    }

    /**
     * String representation of the class
     *
     * @return
     *  the default string representation of the object
     */
    public String toString() {
        return super.toString();
    }

    /**
     * Update method which observes each parameter
     */
    public void update(Observable observable_, Object obj_) {
        // flag the observable as changed
        setChanged();
        // notify all observers
        notifyObservers(obj_);
    }

    /**
     * Writes the request to an output stream
     *
     * @param os
     *  the OutputStream where to write the request
     */
    public void writeTo(OutputStream os) throws IOException {
    	HttpMultipartRequestParam multParam=null;
    	
        // write the http header
        if (!useURLConnection) os.write(getHeader().getBytes());

        // get an enumeration of the request parameters to write them
        Enumeration e = m_params.elements();

        // loop throug all the request parameters
        while (e.hasMoreElements()) {
            // get the next parameter
            multParam = (HttpMultipartRequestParam) e.nextElement();
            if (countObservers()>0) multParam.addObserver(this);
            // write the parameter
            multParam.writeTo(os);
            if (countObservers()>0) multParam.deleteObserver(this);
        }

        // write closer
        os.write(new String("--" + getBoundary()).getBytes());
        os.write('-');
        os.write('-');
        os.write('\r');
        os.write('\n');
    }
}
