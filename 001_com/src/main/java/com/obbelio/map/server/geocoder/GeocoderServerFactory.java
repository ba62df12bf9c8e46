/*
 * Creates geocoder server objects and loads stored ones from the database. For each row, the id
 * and capabilities string go through create and buildCapabilities to become a MapMarkerServer.
 * findAllServer returns these sorted by server name without regard to case, and the name and id
 * lookups build on the loaders. Database and parse errors inside the loaders are logged, not
 * thrown, and give a partial or empty list or null.
 */
package com.obbelio.map.server.geocoder;

import com.obbelio.map.db.StatsDataSource;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class GeocoderServerFactory
{
    private static final Log log = LogFactory.getLog(GeocoderServerFactory.class);

    public GeocoderServerFactory()
    {

    }

    /**
     * Returns a new, unsaved MapMarkerServer when the type matches MapMarker in any case, and null
     * for any other type.
     */
    public static GeocoderServer createDefault(String type)
    {
        GeocoderServer server = null;

        if (type.equalsIgnoreCase(GeocoderServer.SERVER_TYPE_MAPMARKER)) {
            server = new MapMarkerServer();
        }

        return server;
    }

    /**
     * Runs the findAllServers statement and reads the id from column 1 and the capabilities from
     * column 2 of each row. If a failure happens midway, it is logged and the servers read so far
     * are still sorted and returned.
     */
    public static List findAllServer()

    {
        List servers = new LinkedList();

        Connection conn = null;
        ResultSet rs = null;
        Statement st = null;
        String sql = "";
        try {
            sql = StatsDataSource.getSQLProperty(
                GeocoderServerFactory.class.getName(), "findAllServers");
            conn = StatsDataSource.getDataSource().getConnection();
            st = conn.createStatement();
            rs = st.executeQuery(sql);

            while (rs.next()) {
                int id = rs.getInt(1);
                String capabilities = rs.getString(2);
                GeocoderServer server = create(id, capabilities);
                log.debug(GeocoderServerFactory.class.getName() + ".serverName" +
    					"=" + server.getServerName());
                servers.add(server);
            }
        } catch (Exception e) {
            log.error("", e);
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
        
        // sort by name
        Collections.sort(servers, new Comparator() {
        	// Orders servers by name ignoring case, so "alpha" sorts before "Beta" because 'a'
        	// comes before 'b'.
        	public int compare(Object o1, Object o2) {
            	GeocoderServer s1 = (GeocoderServer) o1;
            	GeocoderServer s2 = (GeocoderServer) o2;
            	String s1Name = s1.getServerName();
            	String s2Name = s2.getServerName();
            	return s1Name.compareToIgnoreCase(s2Name);
        	}
        	public boolean equals(Object obj) {
            	return false;
        	}
    	});

        return servers;
    }

    /**
     * Binds the id to the findServerByID statement and builds a server from column 2 of each row.
     * If several rows come back, the last one is returned. No rows, or any error, gives null.
     */
    public static GeocoderServer findServerByID(int id)
    {
        GeocoderServer server = null;
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        String sql = "";

        try {
            sql = StatsDataSource.getSQLProperty(GeocoderServerFactory.class
                .getName(), "findServerByID");
            conn = StatsDataSource.getDataSource().getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, id);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String capabilities = rs.getString(2);
                server = create(id, capabilities);
            }

        } catch (Exception e) {
	        log.error("", e);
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
        return server;
    }

    /**
     * Loads every stored server from the database on each call. Returns the first server whose
     * name equals the argument exactly, case included, or null if none matches.
     */
    public static GeocoderServer findServerByName(String name)
        throws Exception
    {
        GeocoderServer server = null;
        MapMarkerServer mmServer = null;
        String serverName = "";
        List servers = findAllServer();

        for (int i = 0; i < servers.size(); i++) {
            mmServer = (MapMarkerServer) servers.get(i);
            serverName = mmServer.getServerName();
            if (serverName.equals(name)) {
                server = mmServer;
                break;
            }
        }

        return server;
    }

    /**
     * Parses the id as a decimal integer and delegates. A non-numeric string throws
     * NumberFormatException before any database access.
     */
    public static GeocoderServer findServerByID(String id) throws Exception
    {
        return findServerByID(Integer.parseInt(id));
    }

    /**
     * Pairs the id with the parsed document in a new MapMarkerServer. Any parse failure becomes a
     * RuntimeException, which the finders above catch and log.
     */
    private static GeocoderServer create(int id, String capabilities)
        throws RuntimeException
    {
        GeocoderServer server = null;

        try {
            Document doc = buildCapabilities(capabilities);
            server = (GeocoderServer) new MapMarkerServer(id, doc);
        } catch (Exception e) {
            throw new RuntimeException();
        }

        return server;
    }

    /**
     * Parses the string the same way AbstractGeocoderServer.buildCapabilities does:
     * element-content whitespace set to be ignored, external entities off, and the reader closed
     * afterwards.
     */
    private static Document buildCapabilities(String source)
        throws Exception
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
}
