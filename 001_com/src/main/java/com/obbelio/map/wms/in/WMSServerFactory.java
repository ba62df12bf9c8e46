package com.obbelio.map.wms.in;

import com.obbelio.map.db.StatsDataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates WMS servers, finds the registered ones, and handles the Basic authentication that a
 * server URL may carry as "http://user:password@host/...".
 */
public class WMSServerFactory {

    private static final String SQL_FIND_BY_ID = "select description, serverURL from pnsWMSServer where id = ?";

    /** scheme, credentials, rest of the URL */
    private static final Pattern CREDENTIALS = Pattern.compile("^(\\w+://)([^/@]+)@(.*)$", Pattern.DOTALL);

    public static WMSServer create(String url) {
        return new WMSServerImpl(null, url);
    }

    public static WMSServer create(String description, String url) {
        return new WMSServerImpl(description, url);
    }

    /**
     * The registered server of this id; throws when there is none.
     */
    public static WMSServer findServerByID(int id) throws Exception {
        Connection conn = StatsDataSource.getDataSource().getConnection();
        try {
            PreparedStatement st = conn.prepareStatement(SQL_FIND_BY_ID);
            try {
                st.setInt(1, id);
                ResultSet rs = st.executeQuery();
                try {
                    if (!rs.next()) {
                        throw new WMSException(WMSServerFactory.class.getName() + ".findServerByID.[" + id + "]");
                    }
                    WMSServer server = new WMSServerImpl(rs.getString(1), rs.getString(2));
                    server.setId(id);
                    return server;
                } finally {
                    rs.close();
                }
            } finally {
                st.close();
            }
        } finally {
            conn.close();
        }
    }

    /**
     * The "user:password" part of the URL, or null when it has none.
     */
    public static String getAuthentificationString(String url) {
        Matcher m = CREDENTIALS.matcher(url);
        return m.matches() ? m.group(2) : null;
    }

    /**
     * The "user:password" part of the URL in Base64, as sent in a Basic Authorization header, or
     * null when the URL has none.
     */
    public static String getBase64AuthentificationString(String url) {
        String auth = getAuthentificationString(url);
        return auth == null ? null : Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The URL without its "user:password@" part.
     */
    public static String cleanURL(String url) {
        Matcher m = CREDENTIALS.matcher(url);
        return m.matches() ? m.group(1) + m.group(3) : url;
    }

    /**
     * Opens the URL without its credentials, sending them as Basic authentication.
     */
    public static HttpURLConnection openHttpURLConnection(URL url) throws IOException {
        String s = url.toString();
        HttpURLConnection conn = (HttpURLConnection) new URL(cleanURL(s)).openConnection();
        String auth64 = getBase64AuthentificationString(s);
        if (auth64 != null) {
            conn.setRequestProperty("Authorization", "Basic " + auth64);
        }
        return conn;
    }
}
