/*
 * Writes one row per map view into the stats database, grouped by month. logHits builds a
 * timestamp for midnight on the first of the current month and resolves the viewer's login, using
 * the anonymous principal's name when there is none. It then finds the owning profile from the
 * workspace's project ACL and the groups that owner belongs to. It inserts one hit row per group,
 * or one row with an empty group name when there are none. Each insert opens and closes its own
 * connection, and workspaces without a key are not recorded.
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
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapHitsLoggerImpl extends HitsLogger {
    
    private static Log log = LogFactory.getLog(MapHitsLoggerImpl.class);
    boolean tableExist = false;
    
   
    public MapHitsLoggerImpl() {
    }
    
    /**
     * Runs on the HitsLogger executor thread. Every exception, including a failed insert, is
     * caught and logged as a warning, so the caller is not affected and later groups are skipped.
     */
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
            // For example, a hit at 14:37 on the 18th is stored as 00:00:00.000 on the 1st of that
            // month, so all hits in a month share one timestamp.
            Timestamp hitTime = new Timestamp(cal.getTime().getTime());
                        
            String userLogin = PrincipalImpl.ANONYMOUS.getName();
            if (principal != null) {
                userLogin = principal.getName();
            }
            
            // Each call counts as a single hit.
            int hitValue = 1;                 
            
            Workspace workspace = mapWrapper.getWorkspace();
            
            Acl acl;
            AclEntry entry;
            Enumeration entries;
            
            String principalName = "n/a";
            Group[] gps = new Group[0];
            // The ACL table name is passed with its quotes included. The workspace key is decoded
            // with StringUtil before it is used as both the ACL key and the stored geobase name.
            if (workspace.getKey() != null) {
                acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'","workspaceKey", com.obbelio.util.StringUtil.decode(workspace.getKey()));
                
                entries = acl.entries();
                // Only an entry that is an owner and an existing profile sets principalName; if
                // there are several, the last one wins, and if there are none it stays "n/a".
                while (entries.hasMoreElements()) {
                    entry = (AclEntry) entries.nextElement();
                    if (acl.isOwner(entry.getPrincipal()) && Profile.exists(entry.getPrincipal().getName())) {
                        principalName = entry.getPrincipal().getName();
                    }                
                }                      
                
                // findByMembersLogin is called twice here; a null result keeps the empty array, so
                // the loop is skipped and the empty-group row below is written.
                if (Group.findByMembersLogin(principalName) != null) {
                    gps = Group.findByMembersLogin(principalName); 
                }
                
                // The groups come from the owner's memberships while userLogin is the viewer, so
                // one view produces one row per owner group.
                for (int i=0; i<gps.length; i++) {                    
                    insertHits(hitTime, com.obbelio.util.StringUtil.decode(workspace.getKey()), gps[i].getName(), userLogin, ip,  referer, hitValue);
                }
                
                if (gps.length == 0) {
                    insertHits(hitTime, com.obbelio.util.StringUtil.decode(workspace.getKey()), "", userLogin, ip,  referer, hitValue);
                }
            }
        } catch (Exception e) {
            log.warn("", e);
        }
    }   
           
    /**
     * A null ip becomes empty, and the referer is cut to its first 255 characters or stays null.
     * Nested finally blocks close the statement and then the connection even when the insert
     * fails, and the SQLException reaches logHits.
     */
    private void insertHits(Timestamp hitTime, String geobaseName, String groupName, String userLogin, String ip, String referer, int hitValue) throws SQLException {        
        if (ip == null) {
            ip = "";
        }          
        // The SQL is looked up under the MapHitsLogger key, not under this class's name.
        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.log.MapHitsLogger", "insert");
        Connection connection = StatsDataSource.getDataSource().getConnection();

        try {
            PreparedStatement pstmt = connection.prepareStatement(sql);
            try {
                pstmt.setTimestamp(1, hitTime);
                pstmt.setString(2, geobaseName);
                pstmt.setString(3, groupName);
                pstmt.setString(4, userLogin);
                pstmt.setString(5, ip);
                pstmt.setString(6, referer != null && referer.length() > 255 ? referer.substring(0,255) : referer);
                pstmt.setInt(7, hitValue);
                pstmt.executeUpdate();
            } finally {
                pstmt.close();
            }
        } finally {
            connection.close();
        }
        
    }

    /**
     * Needs no setup, unlike the nav-hit logger, whose init creates its table.
     */
    public void init(){
    }
    
}
