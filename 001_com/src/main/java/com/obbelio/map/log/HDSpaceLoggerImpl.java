/*
 * Records disk usage per group, geobase, directory and month in a statistics database. logImpl
 * opens one connection, builds a month timestamp, then walks every root reference recursively,
 * summing each directory's direct file sizes and attributing the sum to the groups found in its
 * ACL. For each group, geobase, directory and month key, log reads the existing row and then
 * inserts a new one or updates the max, min or current size. The connection and timestamp are
 * instance fields set by logImpl, so the private methods only work during that call.
 */
package com.obbelio.map.log;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.geobase.node.AbstractNode;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.security.Group;

import java.io.File;
import java.security.Principal;
import java.security.acl.Acl;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HDSpaceLoggerImpl extends HDSpaceLogger {
    
    private static Log log = LogFactory.getLog(HDSpaceLoggerImpl.class);
    
    /**
     * Opened and closed by logImpl; every query method uses it.
     */
    private Connection con = null;

    /**
     * Month bucket shared by all rows written in one run.
     */
    private Timestamp date = null;
    
    /**
     * Outcomes of comparing a measured size with the stored row; log picks one and updateLog maps
     * it to an SQL statement.
     */
    public static final int LOG_UPDATE_NOCHANGE = 0;
    public static final int LOG_UPDATE_MAX = 1;
    public static final int LOG_UPDATE_MIN = 2;
    public static final int LOG_UPDATE_ACTUAL = 3;
    public static final int LOG_UPDATE_NEWENTRY = 99;
        
    /**
     * Sums only files directly inside this directory; subfolders are recursed into first and
     * logged as their own rows, so a size never includes its children.
     */
    private void logDirectory(String geobaseName, String directory) throws Exception {
        
        NodeFactory nf = new NodeFactory();
        
        Node[] nodes = nf.getChildNodes(directory);
        
        long directorySize = 0;
        
        // A null child array counts as empty, and a size of 0 is still logged.
        for (int i=0; nodes != null && i<nodes.length; i++) {
            if (nodes[i].getType() == AbstractNode.TYPE_FOLDER_NODE) {
                logDirectory(geobaseName, nodes[i].getPath());
            } else {
                directorySize += new File(nodes[i].getPath()).length();
            }
        }
                
        // The ACL is read with the absolute path; the path is rewritten relative to its root only
        // afterwards, and that rewritten form is what gets stored.
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsSharedTablesAcl", "pathName", directory);
        Enumeration entries = acl.entries();
        
        // Set true at each entry and false when a user entry has no groups, so the empty-group
        // fallback runs when there are no entries or the last entry is a user without groups.
        boolean flag = false;
        directory = RootReference.getDependance(directory).getRootRelativePathString(directory);       
        while(entries.hasMoreElements()) {
            flag = true;
            AclEntryImpl entry = (AclEntryImpl)entries.nextElement();
            Principal principal = entry.getPrincipal();
            
            // Group principals are logged directly; a user principal is expanded into each of its
            // groups, so one size can be written for several groups.
            if (Group.exists(principal.getName())) {
                log(principal.getName(), geobaseName, directory, directorySize);
            } else {
                
                Group[] groups = Group.findByMembersLogin(principal.getName());
                if (groups == null || groups.length == 0) {
                    flag = false;
                }
                for (int i=0; groups != null && i<groups.length; i++) {
                    log(groups[i].getName(), geobaseName, directory, directorySize);    
                }
            }
        }
        
        if (!flag) {
            log("", geobaseName, directory, directorySize);
        }
    }
        
    /**
     * With no stored row, flag stays NEWENTRY and a row is inserted. Otherwise, example with
     * stored max 500, min 100, current 300: size 300 gives NOCHANGE, 600 gives MAX, 50 gives MIN,
     * 200 gives ACTUAL.
     */
    private void log(String groupName, String geobaseName, String directory, long actualSize) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        int flag = LOG_UPDATE_NEWENTRY;
        try {
            String sql = StatsDataSource.getSQLProperty(HDSpaceLogger.class.getName(), "select");
            pstmt = con.prepareStatement(sql);
        
            pstmt.setString(1, groupName);
            pstmt.setString(2, geobaseName);
            pstmt.setString(3, directory);
            pstmt.setTimestamp(4, date);
           
            rs = pstmt.executeQuery();
        
            long occupiedMaxHDSpace = -1;
            long occupiedMinHDSpace = -1;
            long occupiedHDSpace = -1;
        
            if (rs.next()) {
                occupiedMaxHDSpace = rs.getLong("occupiedMaxHDSpace");
                occupiedMinHDSpace = rs.getLong("occupiedMinHDSpace");
                occupiedHDSpace = rs.getLong("occupiedHDSpace");
            
                if (actualSize == occupiedHDSpace) {
                    flag = LOG_UPDATE_NOCHANGE;
                } else if (actualSize > occupiedMaxHDSpace) {
                    flag = LOG_UPDATE_MAX;
                } else if (actualSize < occupiedMinHDSpace) {
                    flag = LOG_UPDATE_MIN;
                } else {
                    flag = LOG_UPDATE_ACTUAL;
                }
            } 
        } catch (Exception e) {
            // A failed lookup becomes NOCHANGE, so nothing is written for this key.
            log.error("", e);
            flag = LOG_UPDATE_NOCHANGE;
        } finally {        
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        }
        
        // Runs after the result set and statement are closed, so the write uses a fresh statement
        // on the same connection.
        if (flag == LOG_UPDATE_NEWENTRY) {
            insertLog(groupName, geobaseName, directory, actualSize);
        } else if(flag != LOG_UPDATE_NOCHANGE) {
            updateLog(groupName, geobaseName, directory, actualSize, flag);
        }
    }
    
    /**
     * Statuses other than MAX, MIN and ACTUAL return without SQL. The MAX and MIN statements bind
     * actualSize twice before date and key, ACTUAL binds it once, so the configured SQL must match
     * these parameter orders. Errors are logged and swallowed.
     */
    private void updateLog(String groupName, String geobaseName, String directory, long actualSize, int LOG_STATUS) throws SQLException {
        String sql = null;
        
        if (LOG_STATUS == LOG_UPDATE_MAX) {
            sql = StatsDataSource.getSQLProperty(HDSpaceLogger.class.getName(), "updateMax");
        } else if (LOG_STATUS == LOG_UPDATE_MIN) {
            sql = StatsDataSource.getSQLProperty(HDSpaceLogger.class.getName(), "updateMin");
        } else if (LOG_STATUS == LOG_UPDATE_ACTUAL) {
            sql = StatsDataSource.getSQLProperty(HDSpaceLogger.class.getName(), "updateActual");
        } else {
            return;
        }                
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;  

        try {               
            pstmt = con.prepareStatement(sql);
            
            if (LOG_STATUS == LOG_UPDATE_ACTUAL) {
                pstmt.setLong(1, actualSize);
                
                pstmt.setTimestamp(2, date);
                pstmt.setString(3, groupName);
                pstmt.setString(4, geobaseName);
                pstmt.setString(5, directory);     
            } else {
                pstmt.setLong(1, actualSize);
                pstmt.setLong(2, actualSize);
                pstmt.setTimestamp(3, date);
                pstmt.setString(4, groupName);
                pstmt.setString(5, geobaseName);
                pstmt.setString(6, directory);
            }
                       
            pstmt.executeUpdate();            
        } catch (Exception e) {
            log.error("", e);
        } finally {      
            if (pstmt != null) {
                pstmt.close();
            }
        }    
    }
    
    /**
     * Inserts a new row with actualSize as max, min and current value. An SQLException is logged
     * and rethrown, ending the rest of the walk in logImpl; other exceptions are only logged.
     */
    private void insertLog(String groupName, String geobaseName, String directory, long actualSize) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;                  
        try {
            String sql = StatsDataSource.getSQLProperty(HDSpaceLogger.class.getName(), "insert");                
            pstmt = con.prepareStatement(sql);
            
            pstmt.setTimestamp(1, date);
            pstmt.setString(2, groupName);        
            pstmt.setLong(3, actualSize);
            pstmt.setLong(4, actualSize);
            pstmt.setLong(5, actualSize);        
            pstmt.setString(6, geobaseName);
            pstmt.setString(7, directory);
            
            pstmt.executeUpdate();            
        } catch (SQLException e) {
            log.error("", e);
            throw e;
        } catch (Exception e) {
            log.error("", e);
        } finally {      
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }
        
    public void logImpl() {
        try {
            con = StatsDataSource.getDataSource().getConnection();
            
            // Truncates now to the first day of the month at 01:00:00.000; for example any moment
            // in a month maps to day 1 at 01:00, so all runs in that month update the same rows.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            
            //Hour of the day starting with 0
            cal.set(Calendar.HOUR_OF_DAY, 1);
            
            //Day of the month starting with 1
            cal.set(Calendar.DAY_OF_MONTH, 1);            
            date = new Timestamp(cal.getTime().getTime());
            
            RootReference[] rrs = RootReference.getAll();
            
            // The description is passed as the geobase name and the path name as the directory to
            // walk.
            for(int i=0; i<rrs.length; i++) {
                String geobaseName = rrs[i].getPathName();
                logDirectory(rrs[i].getDescription(), geobaseName);
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch(SQLException se) {
                log.error(se);
            }
        }
    }
           
    /**
     * Prints the current hour at debug level and exits; it does not touch the database.
     */
    public static void main (String args[]){

       GregorianCalendar calendar = new GregorianCalendar();
       int hour = calendar.get(Calendar.HOUR_OF_DAY) ;
       log.debug("hour = " + hour);

       System.exit(0);
    }
}
