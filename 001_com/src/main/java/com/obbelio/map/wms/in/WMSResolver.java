package com.obbelio.map.wms.in;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WMSResolver implements EntityResolver {
	
	private static final Log log = LogFactory.getLog(WMSResolver.class);
	
	/**
	 * Resolve the dtd.
	 */
    @Override
    public InputSource resolveEntity (String publicId, String systemId)
    		throws SAXException, IOException {
    	try {
    		URL url;
    		HttpURLConnection conn;
	    	// a capabilities DTD that names no address of its own is read from the OGC's; one that does,
	    	// such as this server's WMS out, is read where its document says
	    	if(systemId.toLowerCase().contains("capabilities") && systemId.toLowerCase().contains("dtd") && !systemId.startsWith("http")) {
	    		url = new URL("http://schemas.opengis.net/wms/1.1.1/capabilities_1_1_1.dtd");
	            conn = (HttpURLConnection) url.openConnection();
	            
	    	} else {
	    		// use the system Id instead
	    		url = new URL(systemId);
	    		String protocol = url.getProtocol();
	    		// only a capabilities DTD over http(s) is read; any other entity resolves to nothing
	    		if (!systemId.toLowerCase().contains("capabilities") || !systemId.toLowerCase().contains("dtd")
	    				|| !("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))) {
	    			return new InputSource(new StringReader(""));
	    		}
	            conn = (HttpURLConnection) url.openConnection();
	    	}
	        return new InputSource( conn.getInputStream() );
    	} catch (MalformedURLException e) {
    		log.error(e);
    		throw new RuntimeException(e);
    	}
    }

}
