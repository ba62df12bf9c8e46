/*
 * Represents one WMS server: it keeps the server's description, URL and database id, persists them
 * through StatsDataSource, and fetches, normalises and caches the server's capabilities XML.
 * getCapabilities drives the fetch: getDocument tries a GetCapabilities request and then the older
 * Capabilities request, checking the HTTP status before each one. validateCapabilities parses the
 * reply, records its version, rebuilds the root element and rejects unsupported versions. A server
 * announcing 1.3.1 or 1.3.2 is recorded as 1.3.0 and queried once more with version=1.3.0
 * appended, so the version, downgradedTo_1_3_0 and rebuilt fields set while parsing steer the URLs
 * built afterwards.
 */
package com.obbelio.map.wms.in;

import com.obbelio.map.db.StatsDataSource;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class WMSServerImpl implements WMSServer,
WMSString {

    private static final Log log = LogFactory.getLog(WMSServerImpl.class);
    /**
     * Zero means the server has not been stored yet; save picks insert or update on it, and insert
     * fills it from the generated key.
     */
    private int id;
    private String description;
    private String url;
    private String version;
    /**
     * Cache for the parsed and rebuilt capabilities; getCapabilities fetches only while this is
     * null, and rebuildCapabilities clears it to force a new fetch.
     */
    private Document capabilities;
    private static final String SQL_INSERT = "insert into pnsWMSServer (description, serverURL) values (?, ?)";
    private int CAPABILITIES_REQUEST_VERSION_1_1 = 11;
    private int CAPABILITIES_REQUEST_VERSION_1_0 = 10;
    private final String[] SUPPORTED_SERVER_VERSION = {"1.1.0", "1.1.1",
                                                       "1.1.2", "1.1.3",
                                                       "1.3.0", "1.3.1", 
                                                       "1.3.2"};
    /**
     * Announced versions that getVersion reports as DOWNGRADE, which makes buildCapabilitiesURL
     * add version=1.3.0 to the next GetCapabilities request.
     */
    private final String[] DOWNGRADABLE_SERVER_VERSION = {"1.3.1", "1.3.2"};
    private final String DOWNGRADE = "1.3.0";
    private boolean downgradedTo_1_3_0 = false;
    /**
     * Set by rebuildCapabilities; getDocument re-requests downgraded capabilities only while this
     * is false, which keeps the nested fetch from starting another one.
     */
    private boolean rebuilt = false;

    public WMSServerImpl() {
    }

    public WMSServerImpl(String description, String url) {
        this.description = description;
        this.url = url;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
	return version;
    }

    /**
     * Reads the version attribute of the root element, whatever its tag. Example: a root carrying
     * version "1.3.1" returns "1.3.0" and sets downgradedTo_1_3_0; once the flag is set the loop
     * no longer runs, so later calls return the attribute as it stands.
     */
    public String getVersion(Document doc) {
        Element root = doc.getDocumentElement();
        String xPathRoot = root.getTagName();
        JXPathContext context = JXPathContext.newContext(doc);
        String xPath = xPathRoot + "/@version";
        String version = (String) context.getValue(xPath);
        for (int i = 0; i < DOWNGRADABLE_SERVER_VERSION.length 
                        && !downgradedTo_1_3_0; i++) {
            if (version.trim().equals(DOWNGRADABLE_SERVER_VERSION[i]) 
                    || version.trim().startsWith(DOWNGRADABLE_SERVER_VERSION[i])) {
                downgradedTo_1_3_0 = true;
                version = DOWNGRADE;
            }
        }
	return version;
    }

    public void setVersion(String version) {
	this.version = version;
    }

    public void delete() {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        try {
            String sql = StatsDataSource.getSQLProperty(this, "delete");

            conn = StatsDataSource.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, id);
            count = pstmt.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ex) {
                // be nice and eat it.
            }
        }
        // Checked after the resources are closed: removing no row, such as for an id never stored,
        // is reported as a RuntimeException naming the class and id.
        if (count < 1) {
            throw new RuntimeException(this.getClass().getName() +
                                       ".delete.[" + id + "]");
        }
    }

    /**
     * Inserts or updates the server when its capabilities can be loaded.
     *
     * @throws Exception
     */
    public void save() throws Exception {
	// Fetching the capabilities first means a server whose capabilities cannot be loaded raises an
	// exception here and is not written; an id of 0 picks insert, any other id update.
	if(getCapabilities() != null) {
	    if (id != 0) {
		update();
	    } else {
		insert();
	    }
	}
    }

    private String appendVersion(String url) {
	// Uses & when the URL already holds a query string and ? otherwise; the value is the version
	// field, which is 1.3.0 after a downgrade.
	url += (url.contains("?") ? "&" : "?");
	url += "version=" + version;
	return url;
    }

    private void insert() throws Exception {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
    	
        try {
            conn = StatsDataSource.getDataSource().getConnection();

            // Asks the driver for the generated key so the new row's id lands in the id field and
            // a later save updates instead of inserting again; if no key comes back, id stays 0.
            st = conn.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS);
            st.setString(1, description);
            st.setString(2, url);

            st.execute();
            rs = st.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getInt(1);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                // be nice and eat it.
            }
        }
    }

    private void update() throws Exception {
        Connection conn = null;
        PreparedStatement pstmt = null;
        int count = 0;

        try {
            // Parameters are bound in the order description, URL, id, so the statement under the
            // update key must use that placeholder order.
            String sql = StatsDataSource.getSQLProperty(this, "update");

            conn = StatsDataSource.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, description);
            pstmt.setString(2, url);
            pstmt.setInt(3, id);

            count = pstmt.executeUpdate();
        }
        finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ex) {
                // be nice and eat it.
            }
        }
        if (count < 1) {
            throw new RuntimeException(this.getClass().getName() +
                                       ".save.update.[" + id + "]");
        }
    }

    /**
     * The first call fetches and caches; later calls return the cache. The listed network and
     * parse failures become WMSException with a message key, and any other exception passes
     * through unchanged.
     */
    public Document getCapabilities() throws Exception {
        if(capabilities == null) {
            try {
                capabilities = getDocument();
            } catch(MalformedURLException e) {
                throw new WMSException("MalformedURLException.error");
            } catch(UnknownHostException e) {
                throw new WMSException("UnknownHostException.error");
            } catch(ConnectException e) {
                throw new WMSException("ConnectException.error");
            } catch(FileNotFoundException e) {
                throw new WMSException("FileNotFoundException.error");
            } catch (SAXParseException e) {
		throw new WMSException("SAXParseException.error");
	    }
        }
        return capabilities;
    }

    public Document rebuildCapabilities() throws Exception {
	// Clearing the cache and marking rebuilt makes getCapabilities fetch again with the current
	// version and flags, and stops getDocument from triggering another rebuild.
	capabilities = null;
	rebuilt = true;
	return getCapabilities();
    }

    private Document getDocument() throws Exception {
        Document doc = null;
        // The GetCapabilities request is tried first; a null result from validateCapabilities
        // means it failed in a way that allows the older Capabilities request below.
        String cURL = this.buildCapabilitiesURL(true);
        //Verify if throw a exception with a wrong username/password
        this.validateURL(cURL);
        doc = validateCapabilities(cURL);
        if(doc == null) {
            cURL = this.buildCapabilitiesURL(false);
            //Verify if throw a exception with a wrong username/password
            this.validateURL(cURL);
            doc = validateCapabilities(cURL);
        }
	// When parsing found a 1.3.1/1.3.2 server, the capabilities are fetched once more so the
	// request carries version=1.3.0; the nested call stores the cache itself and the outer
	// getCapabilities stores the same document again.
	if(!rebuilt && downgradedTo_1_3_0) {
	    doc = this.rebuildCapabilities();
	}
        return doc;
    }

    /**
     * Makes a separate request only to read the status code, so each attempt contacts the server
     * twice. 401, 403 and 500 become WMSException message keys; any other code lets the caller go
     * on.
     */
    private void validateURL(String u) throws Exception {
        //Verify if throw a exception with a wrong username/password
	URL url = new URL(u);
        HttpURLConnection conn = WMSServerFactory.openHttpURLConnection(url);
        int i;
        try {
            i = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
        if(i == 401) {
            throw new WMSException("UnauthorizedException.error");
        }
        if(i == 403) {
            throw new WMSException("ForbiddenException.error");
        }
        if(i == 500) {
            throw new WMSException("InternalServerError.error");
        }
    }
    

    /**
     * true builds the GetCapabilities request and false the older Capabilities request; only the
     * former gets the version parameter, and only after a downgrade.
     */
    private String buildCapabilitiesURL(boolean greaterThan10) {
        String cURL = "";
        if(greaterThan10) {
            if(url.indexOf("?") != -1) {
                cURL = url + "&REQUEST=GetCapabilities&SERVICE=WMS" ;
            } else {
                cURL = url + "?REQUEST=GetCapabilities&SERVICE=WMS" ;
            }
	    if(this.downgradedTo_1_3_0) {
		cURL = appendVersion(cURL);
	    }
        } else {
            if(url.indexOf("?") != -1) {
                cURL = url + "&REQUEST=Capabilities&SERVICE=WMS";
            } else {
                cURL = url + "?REQUEST=Capabilities&SERVICE=WMS";
            }
        }
        return cURL;
    }
    
    
    /**
     * Returns null instead of throwing when the GetCapabilities attempt fails and the version is
     * not 1.0.0, so getDocument falls back to the older request. Failures of rebuildDocument's
     * follow-up version check lie outside the try and are not covered by that fallback.
     */
    private Document validateCapabilities(String cURL) throws Exception {
        Document doc = null;
        InputStream consoleInputStream = null;
        try {
            URL url = new URL(cURL);
            HttpURLConnection conn = WMSServerFactory.openHttpURLConnection(url);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Validation is off and external general entities are not expanded; remaining entity
            // lookups go through WMSResolver.
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(new WMSResolver());
            db.setErrorHandler(new WMSErrorHandler());
            // the whole response is buffered to read it with the encoding declared in the xml
            consoleInputStream = conn.getInputStream();
            doc =  db.parse(new InputSource(getReader(consoleInputStream)));
	    // Recorded before rebuildDocument, because the rebuilt root's tag and version attribute
	    // are taken from this field.
	    this.setVersion(this.getVersion(doc));
        } catch (Exception e) {
	    // On a first fetch the version field is still null, so only a failure of the older
	    // Capabilities request, whose URL equals cURL, is rethrown here.
	    if("1.0.0".equals(this.version) || cURL.equals(this.buildCapabilitiesURL(false))) {
		throw e;
	    } else {
		return null;
	    }
        } finally {
            if(consoleInputStream != null) {
                consoleInputStream.close();
            }
        }
	doc = this.rebuildDocument(doc);
	// after rebuild, check if the server version is supported
        this.validateServerVersion(doc);
        return doc;
    }
    
    /**
     * This method verifies that the document's version is one of the supported WMS Server versions.
     * 
     * @param doc
     * @throws Exception
     */
    private void validateServerVersion(Document doc) throws Exception {
        // Example: "1.1.1" and "1.1.1 extra" pass, while "1.1.10" fails, because only an exact
        // match or the code followed by a space is accepted. getVersion reads the root's version
        // attribute, which after a successful rebuild is the recorded version.
        boolean valid = false;
	try {
	    String version = this.getVersion(doc);
	    for (int i = 0; i < this.SUPPORTED_SERVER_VERSION.length; i++) {
		if (version.trim().equals(this.SUPPORTED_SERVER_VERSION[i]) 
			|| version.trim().startsWith(this.SUPPORTED_SERVER_VERSION[i] + " ")) {
		    valid = true;
		}
	    }
        } catch (JXPathException e) {
	    // a runtime problem
	    throw new WMSException("SAXParseException.error");
        }
	if (!valid) {
	    throw new WMSException("ServerVersion.error");
	}
    }
    
    /**
     * Copies the children of the original root under a new WMS_Capabilities
     * (version 1.3) or WMT_MS_Capabilities root carrying the detected version,
     * to assure the xpath operations. Returns the original document on failure.
     * 
     * @param original
     */
    private Document rebuildDocument(Document original) {
		// Example: version "1.3.0" gives a WMS_Capabilities root and "1.1.1" a WMT_MS_Capabilities
		// root. The new root carries only the version attribute; other attributes of the original
		// root are not copied, while each child node is imported deeply.
		Document newDoc = null;
		try {
		    String doc_base;
		    if(this.version.startsWith("1.3")) {
			doc_base = "<WMS_Capabilities version=\"" + this.version + "\"></WMS_Capabilities>";
		    } else {
			doc_base = "<WMT_MS_Capabilities version=\"" + this.version + "\"></WMT_MS_Capabilities>";
		    }
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    newDoc = db.parse(new InputSource(new StringReader(doc_base)));

		    Element newRoot = newDoc.getDocumentElement();
		    Element originalRoot = original.getDocumentElement();
		    
		    NodeList originalChilds = originalRoot.getChildNodes();
		    for (int i = 0; i < originalChilds.getLength(); i++) {
			Node child = originalChilds.item(i);
			newRoot.appendChild(newRoot.getOwnerDocument().importNode(child, true));
		    }
		    
	} catch (Exception e) {
			log.error(e);
			// Any failure keeps the parsed document as it came, so the caller gets a document back
			// either way.
			return original;
	}
	return newDoc;
    }

    public String toString() {
        return "WMSServer[ " + id + ", " + description + ", " + url + " ]";
    }

    public void updateWithCapabilitiesServerDescription() throws Exception {
        // Takes the text of the first Title element in document order and stores it as the
        // description; it is not persisted until save runs.
        Document doc = this.getCapabilities();
        NodeList nl = doc.getElementsByTagName("Title");
        String value = nl.item(0).getFirstChild().getNodeValue();
        
        this.description = value;
    }
    /**
     * According with OGC specification the 1.1 version of WMS must have an entry like
     * <SRS>EPSG:2790</SRS>.
     * All entries are translated to MapBasic coordinate systems, keyed by the SRS/CRS code.
     */
    public Map getLayersSRS() throws Exception {
    	return getLayersSRS(null);
    }
    
    /**
     * According with OGC specification the 1.1 version of WMS must have an entry like
     * <SRS>EPSG:2790</SRS>.
     * All entries are translated to MapBasic coordinate systems, keyed by the SRS/CRS code.
     */
    public Map getLayersSRS(List layersName) throws Exception {
    	// Example: an entry EPSG:2790 maps to the MapBasic string of that system under the key
    	// "EPSG:2790"; a code repeated across layers keeps one entry, and a code CoordSysFactory
    	// rejects is logged and left out.
    	Map layersSRS = new HashMap();
        if(this.capabilities == null) {
            this.getCapabilities();
        }
        Element rootElem = this.capabilities.getDocumentElement();
    	String root = rootElem.getTagName();
        JXPathContext context = JXPathContext.newContext(this.capabilities);
        if(layersName == null) {
            // get all layers
            String xpathSRS;
	    // Follows the recorded version field, so a downgraded 1.3.1/1.3.2 server also reads CRS.
	    if(version.equals("1.3.0")) {
		// 1.3.0 uses CRS instead of the old SRS
		xpathSRS = "//CRS";
	    } else {
		xpathSRS = "//SRS";
	    }
            Iterator it = context.iterate("" + root + xpathSRS);
            while (it.hasNext()) {
		String s = ((String)it.next()).trim();
		try {
			CoordSys cs = CoordSysFactory.createCoordSys(s);
			// get MapBasic descriptor
			String srsName = cs.toMapBasicString2();
			layersSRS.put(s, srsName);
		} catch (Exception e) {
			log.info("SRS/CRS not Supported by MapXtreme: " + s);
		}
            }
        } else {
            // get only the layers specified in layersName List
            throw new RuntimeException(" getLayersSRS() with a List of layers name NOT IMPLEMENTED.");
        }
        return layersSRS;
    }
    // Buffers the response and reads it with the encoding declared in the xml prolog, falling back to utf-8.
    private Reader getReader(InputStream inputStream) throws Exception {
        // The whole stream is held in memory; a read error stops the loop and is only logged, so
        // what was read so far is still parsed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //Read the inputstream to baos
        try {
            byte[] byteArray = new byte[4096];
            int n;
            while((n = inputStream.read(byteArray)) != -1) {
                baos.write(byteArray, 0, n);
            }
        } catch (Exception ex) {
            log.debug("getDataInputStream: " + ex.getMessage());
        }
        // Read the encoding from the first line of the buffered xml.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), "utf-8"));
            String line = reader.readLine();
            // Example: the line <?xml version="1.0" encoding="ISO-8859-1"?> gives ISO-8859-1, the
            // text between the first pair of double quotes after encoding=. A single-quoted value,
            // a missing encoding attribute or an empty response throws and falls back to utf-8
            // below.
            String encoding = line.split("encoding=")[1].split("\"")[1];
            return new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), encoding);
        } catch (Exception e) {
            log.error("Unable to detect xml encoding", e);
            return new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), "utf-8"); 
        }
    }
}
