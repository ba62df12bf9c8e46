/*
 * Records navigation hits on a workspace in a monthly statistics table. logHits truncates the
 * current time to midnight on the first of the month, takes the user login (anonymous when there
 * is no principal), reads the workspace ACL to find a principal that exists as a profile, then
 * inserts one row per group of that profile, or a single row with an empty group. Each insert
 * opens and closes its own connection. init creates the table from numbered SQL properties when it
 * is missing, and runs when the registry first creates the instance.
 */
package com.obbelio.map.log;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Group;
import com.obbelio.map.security.Profile;
import com.obbelio.map.server.MapWrapper;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NavHitsLoggerImpl extends HitsLogger {
    
    /**
     * Log output goes under MapHitsLoggerImpl's category.
     */
    private static Log log = LogFactory.getLog(MapHitsLoggerImpl.class);
    boolean tableExist = false;
    
    public NavHitsLoggerImpl() {
    }
            
    public void logHits(MapWrapper mapWrapper, Principal principal, String ip, boolean embed, String referer) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            
            //Hour of the day starting with 0
            cal.set(Calendar.HOUR_OF_DAY, 0);
            
            //Day of the month starting with 1
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // For example, a hit at 14:37 on the 20th becomes 00:00:00.000 on the 1st of that
            // month.
            Timestamp hitTime = new Timestamp(cal.getTime().getTime());
            
            String userLogin = PrincipalImpl.ANONYMOUS.getName();
            
            if (principal != null) {
                userLogin = principal.getName();
            }
            
            Workspace workspace = mapWrapper.getWorkspace();
            
            Acl acl;
            AclEntry entry;
            Enumeration entries;
            
            // If no ACL entry is a profile, groups are looked up for "n/a".
            String principalName = "n/a";
            Group[] gps = new Group[0];
            // Workspaces without a key record nothing.
            if (workspace.getKey() != null) {
                acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'",
                        "workspaceKey", com.obbelio.util.StringUtil.decode(workspace.getKey()));
                
                entries = acl.entries();
                
                // When several entries are profiles, the last one read wins.
                while (entries.hasMoreElements()) {
                    entry = (AclEntry) entries.nextElement();
                    // only principals that exist as profiles are used, entries may be groups
                    if (Profile.exists(entry.getPrincipal().getName())) {
                        principalName = entry.getPrincipal().getName();
                    }                
                }                                
                if (Group.findByMembersLogin(principalName) != null) {
                    gps = Group.findByMembersLogin(principalName); 
                }
                for (int i=0; i<gps.length; i++) {   
                    // The decoded workspace key is stored in the geobase column.
                    insertHits(hitTime, com.obbelio.util.StringUtil.decode(workspace.getKey()), gps[i].getName(), userLogin, ip, embed, referer);
                }
                if (gps.length == 0) {
                    insertHits(hitTime, com.obbelio.util.StringUtil.decode(workspace.getKey()), "", userLogin, ip, embed, referer);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }   
           
    private void insertHits(Timestamp hitTime, String geobaseName, String groupName, String userLogin, String ip, boolean embed, String referer) throws SQLException {        
        if (ip == null) {
            ip = "";
        }
        
        // The SQL key uses the NavHitsLogger name, not this class's name.
        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.log.NavHitsLogger", "insert");
        Connection connection = StatsDataSource.getDataSource().getConnection();
        try {
            PreparedStatement pstmt = connection.prepareStatement(sql);
            // Binds six parameters in order: time, key, group, login, referer, embed as 1 or 0.
            // The statement and connection are closed even if the insert fails; the SQLException
            // then reaches logHits, which logs it and skips the remaining group rows.
            try {
                pstmt.setTimestamp(1, hitTime);
                pstmt.setString(2, geobaseName);
                pstmt.setString(3, groupName);
                pstmt.setString(4, userLogin);
                pstmt.setString(5, referer);
                pstmt.setInt(6, embed ? 1 : 0);
                pstmt.executeUpdate();
            } finally {
                pstmt.close();
            }
        } finally {
            connection.close();
        }
    }   

    /*
     * Create the table for storing nav hits data. This is called once from the static {} block
     */
    public void init(){
        // Runs create.1, create.2 and so on until a property is missing, so numbering must be
        // contiguous. Each statement is closed in its own finally; any failure stops the sequence
        // and is logged as fatal, and later statements are not run.
        if(! StatsDataSource.tableExists("PNSNAVHITS")){
            Connection connection = null;
            PreparedStatement pstmt = null;
            try{
                String sql = null;
                connection = StatsDataSource.getDataSource().getConnection();
                for(int i=1;(sql = StatsDataSource.getSQLProperty("com.obbelio.map.log.NavHitsLogger","create."+i)) != null;i++){
                    Statement statement = connection.createStatement();
                    try {
                        statement.executeUpdate(sql);
                    } finally {
                        statement.close();
                    }
                }
            }catch (Exception ex) {
                log.fatal("unable to find or create PNSNAVHITS table.", ex);
            } finally {
                // Close failures are only logged as warnings, so init never throws.
                try {
                    if((pstmt != null && !pstmt.isClosed()))
                        pstmt.close();
                    if((connection != null && !connection.isClosed()))
                        connection.close();      
                } catch (Throwable ex) {
                    log.warn("some of DB connection and resultsets are not closed properly.");
                }            
            }
        }
    }
    
}
