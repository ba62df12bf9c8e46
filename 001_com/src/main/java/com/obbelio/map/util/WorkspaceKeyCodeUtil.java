/*
 * Builds long and short map URLs for a workspace key and keeps one four-character short code per
 * workspace. getShortUrl and getShortUrlRefresh get the code through getCode. getCode reads it
 * from the workspace property workspacekey.shortcode. If that property is empty, it loops until a
 * candidate is found that no pnsprojectsproperties row already holds, then saves it as that
 * property. getWorkspaceKey runs the reverse lookup from code to key against the same table. The
 * overloads without a Connection borrow one from StatsDataSource and close it in finally.
 */
package com.obbelio.map.util;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.util.StringUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceKeyCodeUtil {
    private static Log log = LogFactory.getLog(WorkspaceKeyCodeUtil.class);

    /**
     * Used both as the workspace property name and as the propertyname filter in both SQL lookups,
     * so stored codes are found only under this exact name.
     */
    public static String CODE_PROPERTY_NAME = "workspacekey.shortcode";

    /**
     * Both generators take this length. The hex generator uses length/2 bytes, so an odd value
     * such as 5 gives 2 bytes and only 4 characters.
     */
    public static int CODE_LENGTH = 4;

    /**
     * A short URL is the context path plus PREFIX plus the code, e.g. /app/_A3F9. A refresh URL
     * adds SEP and a random suffix, e.g. /app/_A3F9_x7Qb.
     */
    public static String PREFIX = "/_";
    public static String SEP = "_";

    public static String getLongUrl(HttpServletRequest request, String workspaceKey) throws SQLException {
        // Generate a long URL for a map.
        String encodedWorkspaceKey = StringUtil.encode(workspaceKey);
        String sLongURL =
            request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/mw/map.do?workspaceKey=" +
            encodedWorkspaceKey;
        sLongURL = sLongURL.replace("WWW.", "");
        sLongURL = sLongURL.replace("www.", "");
        return sLongURL;
    }

    public static String getShortUrl(HttpServletRequest request, String workspaceKey) throws SQLException {
        // Generate a short URL for a map.
        String sCode = getCode(workspaceKey);
        String sShortURL = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + PREFIX + sCode;
        sShortURL = sShortURL.replace("WWW.", "");
        sShortURL = sShortURL.replace("www.", "");
        return sShortURL;
    }

    public static String getShortUrlRefresh(HttpServletRequest request, String workspaceKey) throws SQLException {
        // Generate a short URL for a map.
        String sCode = getCode(workspaceKey);
        // The suffix is a fresh random four-character base-62 string on each call and is never
        // stored, so repeated calls give different URLs for the same code.
        String sShortURL =
            request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + PREFIX + sCode + SEP +
            generateRandomCode2(CODE_LENGTH);
        sShortURL = sShortURL.replace("WWW.", "");
        sShortURL = sShortURL.replace("www.", "");
        return sShortURL;
    }

    public static String getCode(String workspaceKey) throws SQLException {
        // The connection is closed in finally even when the lookup throws.
        Connection connection = StatsDataSource.getDataSource().getConnection();
        try {
            return getCode(connection, workspaceKey);
        } finally {
            connection.close();
        }
    }

    /**
     * Returns the stored code, or creates, saves and returns a new one. Every exception is logged
     * and swallowed, so a failure before any code is read or generated returns an empty string.
     */
    public static String getCode(Connection connection, String workspaceKey) {
        String sCode = "";
        try {
            // The key is encoded with StringUtil.encode before lookup, the same encoding
            // getLongUrl applies to the URL parameter.
            Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
            WorkspaceProperties workspaceProperties = workspace.getProperties();
            sCode = workspaceProperties.getProperty(CODE_PROPERTY_NAME, "");
            // if nothing was found we will generate a new code
            if (sCode == null || "".equals(sCode)) {
                sCode = generateCode(connection);
                workspace.setProperty(CODE_PROPERTY_NAME, sCode);
                workspace.saveProperties();
            }
        } catch (SQLException se) {
            log.error("", se);
        } catch (Exception ex) {
            log.error("", ex);
        }
        return sCode;
    }

    /**
     * Alternates generators until verifyCode reports the candidate unused: first four uppercase
     * hex characters, then four base-62 characters, then hex again. There is no attempt limit.
     */
    private static String generateCode(Connection connection) throws SQLException {
        String sAuxCode = "";
        int typeRandomCode = 1;
        do {
            if (typeRandomCode == 1) {
                sAuxCode = generateRandomCode(CODE_LENGTH);
                typeRandomCode = 2;
            } else {
                sAuxCode = generateRandomCode2(CODE_LENGTH);
                typeRandomCode = 1;
            }
        } while (!verifyCode(connection, sAuxCode));
        return sAuxCode;
    }

    /**
     * Fills length/2 secure random bytes and writes each as two uppercase hex digits, high nibble
     * first. For example, byte 0xA3 gives 'A' then '3', so length 4 yields strings like A33F.
     */
    private static synchronized String generateRandomCode(Integer length) {
        byte[] random = new byte[length / 2];
        Random randomGenerator = new SecureRandom();
        StringBuilder buffer = new StringBuilder();
        int j;
        randomGenerator.nextBytes(random);
        for (j = 0; j < random.length; j++) {
            // Masking with 0xf0 before the shift drops the sign bits, so a negative byte such as
            // 0xA3 still yields nibble 10 rather than a negative value.
            byte b1 = (byte)((random[j] & 0xf0) >> 4);
            byte b2 = (byte)(random[j] & 0xf);
            if (b1 < 10)
                buffer.append((char)('0' + b1));
            else
                buffer.append((char)('A' + (b1 - 10)));
            if (b2 < 10)
                buffer.append((char)('0' + b2));
            else
                buffer.append((char)('A' + (b2 - 10)));
        }
        return buffer.toString();
    }

    /**
     * Picks each character uniformly from 10 digits and 52 letters, so codes are case-sensitive
     * and length 4 allows 62^4 = 14,776,336 values.
     */
    private static synchronized String generateRandomCode2(Integer length) {
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length.intValue(); i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Returns true when no row carries this code under the short-code property. A count query
     * always yields one row, so the result of next() is not checked. A count of 0 gives true (code
     * free); a count of 1 gives false.
     */
    private static boolean verifyCode(Connection connection, String sCode) throws SQLException {
        String sql =
            "select count(workspacekey) from pnsprojectsproperties where  propertyname=? and        propertyvalue=? ";
        PreparedStatement pstmt = connection.prepareStatement(sql);
        try {
            pstmt.setString(1, CODE_PROPERTY_NAME);
            pstmt.setString(2, sCode);
            ResultSet rset = pstmt.executeQuery();
            rset.next();
            int nCount = rset.getInt(1);
            boolean bReturn;
            if (nCount > 0)
                bReturn = false;
            else
                bReturn = true;
            return bReturn;
        } finally {
            pstmt.close();
        }
    }

    /**
     * Returns the workspace key of the first matching row, or null when no row holds the code.
     */
    public static String getWorkspaceKey(Connection connection, String sCode) throws SQLException {
        String sql =
            "select workspacekey from pnsprojectsproperties where  propertyname=? and        propertyvalue=? ";
        PreparedStatement pstmt = connection.prepareStatement(sql);
        try {
            pstmt.setString(1, CODE_PROPERTY_NAME);
            pstmt.setString(2, sCode);
            ResultSet rset = pstmt.executeQuery();
            if (!rset.next())
                return null;
            return rset.getString(1);
        } finally {
            pstmt.close();
        }
    }

    /**
     * Return the workspaceKey for the shortURL code
     *
     * @param code - short url code for workspace
     * @return String - workspaceKey
     */
    public static String getWorkspaceKey(String code) throws SQLException {
        Connection connection = StatsDataSource.getDataSource().getConnection();
        try {
            return getWorkspaceKey(connection, code);
        } finally {
            connection.close();
        }
    }

    public static String generateShortImageUrl() {
        return null;
    }
}
