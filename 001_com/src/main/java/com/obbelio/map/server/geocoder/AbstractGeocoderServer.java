/*
 * Keeps a geocoder server's capabilities as an XML DOM document, stores it in a database table,
 * and reads or writes single service fields inside it. save chooses insert or update by whether
 * serverId is still -1, and both write the document after serializing it to text with
 * capabilitiesToString. delete and update fetch their SQL text from StatsDataSource, keyed by this
 * base class name, while insert uses inline SQL. The getters read text under capabilities/service
 * through a JXPathContext built on first use and then kept, so it stays bound to the document
 * present at that moment. The setters go through parserHelper, which must be assigned first, and
 * every parser here turns off external general and parameter entities.
 */
package com.obbelio.map.server.geocoder;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.util.ParserHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public abstract class AbstractGeocoderServer implements GeocoderServer
{
    private static final Log log = LogFactory.getLog(AbstractGeocoderServer.class);

    /**
     * -1 marks a server without a stored row, and save relies on it to pick insert over update.
     */
    protected int serverId = -1;
    protected Document capabilities = null;
    protected String name = "";
    protected String urlServer = "";
    protected String type = "";
    protected String version = "";
    /**
     * Built lazily by the first getter call and reused after that; setCapabilities does not
     * rebuild it.
     */
    protected JXPathContext context = null;
    /**
     * Left null here, and every setter calls it directly, so it has to be assigned before any
     * setter is used.
     */
    protected ParserHelper parserHelper = null;

    public AbstractGeocoderServer() 
    {
 
    }

    public Document getCapabilities() throws Exception
    {
        return capabilities;
    }

    public int getServerId()
    {
        return serverId;
    }

    public void setServerId(int id)
    {
        serverId = id;
    }

    public void setCapabilities(Document capabilities) throws Exception
    {
        this.capabilities = capabilities;
    }

    /**
     * Runs the "delete" SQL property with serverId as its only parameter; any failure while
     * preparing or executing is rethrown as a RuntimeException.
     */
    public void delete() throws Exception
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        String sql = "";
        int count = 0;

        try {
            sql = StatsDataSource.getSQLProperty(AbstractGeocoderServer.class
                .getName(), "delete");

            conn = StatsDataSource.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, serverId);
            count = pstmt.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Statement then connection are closed, and errors from closing are swallowed so they
            // cannot replace the real outcome.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }
        // This is checked after the resources are closed, so a delete that matched nothing, for
        // example with serverId -1, throws a message such as "MyServer.delete.[-1]".
        if (count < 1) {
            throw new RuntimeException(this.getClass().getName() + ".delete.["
                + serverId + "]");
        }
    }

    /**
     * A null capabilities document is refused with an empty-message RuntimeException before any
     * database work starts.
     */
    public void save() throws Exception
    {
        if (capabilities != null) {
            if (serverId != -1) {
                update();
            } else {
                insert();
            }
        } else {
            throw new RuntimeException("");
        }
    }

    /**
     * Writes only the serialized capabilities column; the row's key comes from the database and is
     * not read back here.
     */
    private void insert() throws Exception
    {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String sql = "";

        try {
            sql = "insert into pnsGeocoderServer (capabilities) "
                + "values (?)";
            log.debug(sql);
            conn = StatsDataSource.getDataSource().getConnection();
            st = conn.prepareStatement(sql);
            st.setString(1, capabilitiesToString());
            st.executeUpdate();
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The "update" SQL property must take the capabilities text as parameter 1 and the server id
     * as parameter 2, matching the binding order below.
     */
    private void update() throws Exception
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        String sql = "";

        int count = 0;

        try {

            sql = StatsDataSource.getSQLProperty(AbstractGeocoderServer.class
                .getName(), "update");

            conn = StatsDataSource.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, capabilitiesToString());
            pstmt.setInt(2, serverId);

            count = pstmt.executeUpdate();
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }

        // Zero affected rows means no row has this id, and the error names the class plus
        // ".save.update.[id]".
        if (count < 1) {
            throw new RuntimeException(this.getClass().getName()
                + ".save.update.[" + serverId + "]");
        }
    }

    /**
     * Uses an identity Transformer with no output properties, so the DOM is written as-is into a
     * string; the writer is closed even when the transform fails.
     */
    protected String capabilitiesToString() throws Exception
    {
        StringWriter sw = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance()
                .newTransformer();
            transformer.transform(new DOMSource(capabilities),
                new StreamResult(sw));
            return sw.toString();
        } finally {
            sw.close();
        }
    }

    /**
     * The type is matched ignoring case, and url is set only for SERVER_TYPE_MAPMARKER, which
     * loads the classpath resource default_mapMarker_capabilities.xml.
     */
    protected Document loadDefaultCapabilities(String serverType)
        throws Exception
    {
        URL url = null;
        InputStream is = null;
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Both entity features are off, so parsing does not pull in external entity content.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        ClassLoader cLoader = AbstractGeocoderServer.class.getClassLoader();

        if (serverType.equalsIgnoreCase(GeocoderServer.SERVER_TYPE_MAPMARKER)) {
            url = cLoader
                .getResource("com/obbelio/map/server/geocoder/default_mapMarker_capabilities.xml");
        }
        is = url.openStream();
        try {
            doc = db.parse(is);
        } finally {
            // The resource stream is closed whether or not parsing succeeds.
            is.close();
        }
        return doc;

    }

    /**
     * A relative path is resolved against the process's working directory by File.
     */
    protected Document loadCapabilities(String xmlPath) throws Exception
    {
        File xmlFile = new File(xmlPath);
        return loadCapabilities(xmlFile);

    }

    protected Document loadCapabilities(File xmlFile) throws Exception
    {
        URL url = null;
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        doc = db.parse(xmlFile);
        return doc;

    }

    /**
     * Parses XML held in memory, such as the text capabilitiesToString produces, into a new
     * Document; the reader is closed in every case.
     */
    protected Document buildCapabilities(String source) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        StringReader sr = new StringReader(source);
        try {
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            return builder.parse(new InputSource(sr));
        } finally {
            sr.close();
        }
    }

    /**
     * Wraps the path in a File and delegates, so both overloads write the same indented output.
     */
    public void writeXMLFile(String path) throws Exception
    {

        File file = new File(path);
        writeXMLFile(file);

    }

    public void writeXMLFile(File file) throws Exception
    {

        // create a TransformerFactory to create the Transformer
        Transformer transformer = TransformerFactory.newInstance()
            .newTransformer();
        // create DOMSource for source Document
        DOMSource source = new DOMSource(capabilities);
        // create StreamResult for transformation result, on a stream: a file's URI would keep
        // the escapes of its name (a space as %20)
        OutputStream out = new FileOutputStream(file);
        // The stream is closed in finally, so a failed transform does not leave the file handle
        // open.
        try {
            // transform source Document to result file
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, new StreamResult(out));
        } finally {
            out.close();
        }

    }

    /**
     * Returns the text of capabilities/service/serverName, or null when JXPath finds nothing at
     * that path.
     */
    public String getServerName()
    {
        if (context == null) {
            context = JXPathContext.newContext(capabilities);
        }
        return (String) context
            .getValue("capabilities/service/serverName/text()");
    }

    /**
     * Passes the element name "serverName" to parserHelper, which is expected to change the
     * matching node in the same document the getters read.
     */
    public void setServerName(String serverName)
    {
        parserHelper.updateNodeValue(capabilities, "serverName", serverName);
    }
   
    /**
     * The element written here is the one getServerType reads back under capabilities/service.
     */
    public void setServerType(String serverType)
    {
        parserHelper.updateNodeValue(capabilities, "serverType", serverType);
    }

    public String getServerURL()
    {
        if (context == null) {
            context = JXPathContext.newContext(capabilities);
        }
        return (String) context
            .getValue("capabilities/service/serverURL/text()");
    }

    public void setServerURL(String serverURL)
    {
        parserHelper.updateNodeValue(capabilities, "serverURL", serverURL);
    }

    /**
     * Uses the same shared context as the other getters, so all of them read one document.
     */
    public String getServerType()
    {
        if (context == null) {
            context = JXPathContext.newContext(capabilities);
        }
        return (String) context
            .getValue("capabilities/service/serverType/text()");
    }

    /**
     * Reads the serverVersion element of the document, not the version field of this object.
     */
    public String getVersion()
    {
        if (context == null) {
            context = JXPathContext.newContext(capabilities);
        }
        return (String) context
            .getValue("capabilities/service/serverVersion/text()");
    }
}
