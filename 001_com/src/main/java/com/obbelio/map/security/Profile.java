/*
 * Models a user account whose login, password digest and names live in a string-keyed map, and
 * persists it through SQL text that StatsDataSource looks up by key. Static finders build
 * instances from rows, and store() picks insert or update depending on whether findByLogin finds
 * the login. Role changes, the lock flag, login tries, password expiry and password history are
 * each read or written on a freshly obtained connection. Multi-statement writes turn autocommit
 * off, commit or roll back together, and restore autocommit before closing. delete also clears
 * AclImpl.principalGroupMap and the AclFactory cache so ACL lookups stop seeing the removed
 * principal.
 */
package com.obbelio.map.security;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.AclImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Profile {
    private static final Log log = LogFactory.getLog( Profile.class );
    /**
     * Holds "login", "password" (already digested), "first.name" and "last.name"; the getters and
     * setters read and write only these keys, and getPassword and updateProfile treat a null
     * "password" as "no new password set".
     */
    private Map profileData = new HashMap();
    /**
     * 24 * 60 * 60 * 1000 milliseconds, used to turn day counts from configuration into date
     * offsets and millisecond gaps back into days.
     */
    private long DAY_IN_MILLIS = 86400000L;
    /**
     * insertProfile overwrites this with Tools.getInt("password.expiration.delay", 1) before its
     * single use, so the initial 2 is never read by the code here.
     */
    private int factor = 2;

    /**
     * Table and column names are formatted into the SQL template's placeholders by MessageFormat;
     * only the login is bound as a parameter. Runs on the caller's connection and never commits,
     * so the caller's transaction decides whether the delete sticks.
     */
    private static void deleteFrom( Connection db, String tableName, String principalColumn, String loginName ) throws SQLException {
        PreparedStatement pstmt = null;

        try {
            String sql =
                new MessageFormat(
                    StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "deleteFrom" ) ).format( new Object[] {
                                                                                                                tableName,
                                                                                                                principalColumn
                                                                                                                 } );
            pstmt = db.prepareStatement( sql );
            pstmt.setString( 1, loginName );
            pstmt.execute();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Logins listed in the "permanent.list" entry of the users bundle are silently kept. The match
     * is exact per comma-separated token, so a token with surrounding spaces never matches.
     * Failures of the deletes are logged and rolled back rather than thrown, so callers cannot
     * tell a failed delete from a successful one; only connection, commit or rollback errors
     * propagate.
     */
    public static void delete( String login ) throws SQLException {
        ResourceBundle rb = ResourceBundle.getBundle( "com.obbelio.map.security.users" );
        String list = rb.getString( "permanent.list" );
        StringTokenizer st = new StringTokenizer( list, "," );

        while ( st.hasMoreTokens() ) {
            String user = st.nextToken();

            if ( user.equals( login ) ) {
                return;
            }
        }

        Connection db = StatsDataSource.getDataSource().getConnection();
        db.setAutoCommit( false );

        try {
            // Profile and user rows are removed by the userLogin column, then the three ACL tables
            // by their principal column, and pnsPrincipals last. All nine run in one transaction,
            // so a failure in any of them undoes the earlier ones.
            deleteFrom( db, "pnsUsers", "userLogin", login );
            deleteFrom( db, "pnsProfilesRolesAgg", "userLogin", login );
            deleteFrom( db, "pnsProfilesRoles", "userLogin", login );
            deleteFrom( db, "pnsProfilesGroups", "userLogin", login );
            deleteFrom( db, "pnsProfiles", "userLogin", login );
            deleteFrom( db, "pnsGroupsAcl", "principal", login );
            deleteFrom( db, "pnsSharedTablesAcl", "principal", login );
            deleteFrom( db, "pnsProjectsAcl", "principal", login );
            deleteFrom( db, "pnsPrincipals", "principal", login );
            db.commit();
        } catch ( Exception e ) {
            log.error( "", e );
            db.rollback();

            return;
        } finally {
            // Runs in finally, so the ACL caches are emptied after both a commit and a rollback;
            // the map is locked while clearing because other code synchronizes on the same shared
            // instance.
            synchronized ( AclImpl.principalGroupMap ) {
                AclImpl.principalGroupMap.clear();
            }

            AclFactory.clearCache();
            db.setAutoCommit( true );
            db.close();
        }
    }

    /**
     * Each row becomes a Profile with login and names only; the password is not loaded, so
     * getPassword will query for it later. Null names become "" so callers get non-null names for
     * loaded profiles.
     */
    public static Profile[] findAll() throws SQLException {
        Profile[] profiles = null;
        Vector v = new Vector();
        Connection db = StatsDataSource.getDataSource().getConnection();

        try {
            Statement stmt = null;

            stmt = db.createStatement();

            try {
                ResultSet rs =
                    stmt.executeQuery(
                        StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "findAll" ) );

                while ( rs.next() ) {
                    Profile profile = new Profile();

                    profile.setLogin( rs.getString( "userLogin" ) );

                    String s = rs.getString( "firstName" );
                    String firstName = (s == null) ? "" : s;

                    s = rs.getString( "lastName" );

                    String lastName = (s == null) ? "" : s;

                    profile.setFirstName( firstName );
                    profile.setLastName( lastName );
                    v.add( profile );
                }
            } finally {
                stmt.close();
            }

            profiles = new Profile[v.size()];
            v.copyInto( profiles );
        } catch ( Exception e ) {
            log.error( "", e );

            return profiles;
        } finally {
            db.close();
        }

        return profiles;
    }

    /**
     * Returns null both when no row matches and when the query fails, which exists() relies on to
     * decide between insert and update.
     */
    public static Profile findByLogin( String login ) throws SQLException {
        Connection db = StatsDataSource.getDataSource().getConnection();
        Profile profile = null;
        ResultSet rs = null;

        try {
            PreparedStatement pstmt = null;

            try {
                pstmt =
                    db.prepareStatement(
                        StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "findByLogin" ) );
                pstmt.setString( 1, login );
                rs = pstmt.executeQuery();

                if ( rs.next() ) {
                    profile = new Profile();
                    profile.setLogin( rs.getString( "userLogin" ) );

                    String s = rs.getString( "firstName" );
                    String firstName = (s == null) ? "" : s;

                    s = rs.getString( "lastName" );

                    String lastName = (s == null) ? "" : s;

                    profile.setFirstName( firstName );
                    profile.setLastName( lastName );
                }
            } finally {
                rs.close();
                pstmt.close();
            }
        } catch ( Exception e ) {
            log.error( "", e );

            return profile;
        } finally {
            db.close();
        }

        return profile;
    }

    /**
     * Collects into a HashSet, so a login that belongs to several groups appears once, through
     * equals/hashCode on the login; the result order is not defined.
     */
    public static Profile[] findByGroups( Group[] groups ) throws SQLException {
        Set set = new HashSet();

        for ( int i = 0; i < groups.length; i++ ) {
            Profile[] profiles = Profile.findByGroup( groups[i] );

            for ( int j = 0; j < profiles.length; j++ ) {
                set.add( profiles[j] );
            }
        }

        return (Profile[]) set.toArray( new Profile[0] );
    }

    /**
     * Runs one findByLogin query per member login; a login without a matching profile row adds a
     * null element to the returned array.
     */
    public static Profile[] findByGroup( Group group ) throws SQLException {
        Profile[] profiles = null;
        String[] loginArray = group.getProfiles();
        Vector profileV = new Vector();

        for ( int i = 0; i < loginArray.length; i++ ) {
            profileV.addElement( Profile.findByLogin( loginArray[i] ) );
        }

        profiles = new Profile[profileV.size()];
        profileV.copyInto( profiles );

        return profiles;
    }

    public String getFirstName() {
        return (String) profileData.get( "first.name" );
    }

    public String getLastName() {
        return (String) profileData.get( "last.name" );
    }

    public boolean addRole( String role ) {
        return addRole( role, true );
    }

    public boolean removeRole( String role ) {
        return removeRole( role, true );
    }

    /**
     * Inserts the role row and, when updateProfilesRolesAgg is true, rebuilds the aggregated roles
     * through Group.updateProfilesRolesAgg on the same connection, so both changes commit or roll
     * back together. Returns true only after commit; any failure is logged and yields false,
     * including failure to get a connection.
     */
    public boolean addRole( String role, boolean updateProfilesRolesAgg ) {
        try {
            Connection db = StatsDataSource.getDataSource().getConnection();

            Principal principal = new PrincipalImpl( getLogin() );
            db.setAutoCommit( false );

            try {
                PreparedStatement pstmt =
                    db.prepareStatement(
                        StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "addRole" ) );

                // The role is bound to the first parameter and the login to the second; the
                // "addRole" template must use that order.
                pstmt.setString( 1, role );
                pstmt.setString( 2, getLogin() );
                pstmt.executeUpdate();
                pstmt.close();

                if ( updateProfilesRolesAgg ) {
                    Group.updateProfilesRolesAgg( db, principal );
                }

                db.commit();

                return true;
            } catch ( Exception e ) {
                log.error( "", e );
                db.rollback();
            } finally {
                db.setAutoCommit( true );
                db.close();
            }
        } catch ( SQLException e ) {
            log.error( e );
        }

        return false;
    }

    /**
     * Mirror of addRole(String, boolean) using the "removeRole" template, with the same
     * transaction, aggregate update and true/false result.
     */
    public boolean removeRole( String role, boolean updateProfilesRolesAgg ) {
        try {
            Connection db = StatsDataSource.getDataSource().getConnection();

            Principal principal = new PrincipalImpl( getLogin() );
            db.setAutoCommit( false );

            try {
                PreparedStatement pstmt =
                    db.prepareStatement(
                        StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "removeRole" ) );

                pstmt.setString( 1, role );
                pstmt.setString( 2, getLogin() );
                pstmt.execute();
                pstmt.close();

                if ( updateProfilesRolesAgg ) {
                    Group.updateProfilesRolesAgg( db, principal );
                }

                db.commit();

                return true;
            } catch ( Exception e ) {
                log.error( "", e );
                db.rollback();
            } finally {
                db.setAutoCommit( true );
                db.close();
            }
        } catch ( SQLException e ) {
            log.error( e );
        }

        return false;
    }

    public String getLogin() {
        return (String) profileData.get( "login" );
    }

    /**
     * A non-null value already in profileData is returned without a query. It is the digest set
     * by setPassword. Returns null when no row matches or when an error is logged.
     */
    public String getPassword() {
        if ( ((String) profileData.get( "password" )) != null ) {
            return (String) profileData.get( "password" );
        }

        Connection db = null;

        try {
            ResultSet rs = null;
            db = StatsDataSource.getDataSource().getConnection();

            PreparedStatement pstmt = null;

            try {
                pstmt =
                    db.prepareStatement(
                        StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "getPassword" ) );
                pstmt.setString( 1, getLogin() );
                rs = pstmt.executeQuery();

                if ( rs.next() ) {
                    // Returned directly; only setPassword stores a password in the map.
                    return rs.getString( "password" );
                }

                return null;
            } finally {
                rs.close();
                pstmt.close();
            }
        } catch ( Exception e ) {
            log.error( "", e );
        } finally {
            try {
                db.close();
            } catch ( SQLException e ) {
            }
        }

        return null;
    }

    /**
     * Always updates the names; the users table is written only when setPassword supplied a
     * digest. In that case the account is also unlocked on the same connection, so the new
     * password and the unlock commit together.
     */
    private void updateProfile() throws SQLException {
        Connection db = StatsDataSource.getDataSource().getConnection();
        db.setAutoCommit( false );

        try {
            PreparedStatement pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "updateProfile" ) );

            try {
                pstmt.setString( 1, getFirstName() );
                pstmt.setString( 2, getLastName() );
                pstmt.setString( 3, getLogin() );
                pstmt.executeUpdate();
            } finally {
                pstmt.close();
            }

            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "updateUsers" ) );

            try {
                // With no password in the map, the "updateUsers" statement is prepared but never
                // executed, leaving the stored password untouched.
                if ( ((String) profileData.get( "password" )) != null ) {
                    pstmt.setString( 1, (String) profileData.get( "password" ) );
                    pstmt.setString( 2, getLogin() );
                    pstmt.executeUpdate();
                    // unlockUser reports its own failures as false rather than throwing, and that
                    // result is ignored, so a failed unlock does not roll back the name and
                    // password updates.
                    unlockUser( db );
                }
            } finally {
                pstmt.close();
            }

            db.commit();
        } catch ( Exception e ) {
            log.error( "", e );
            db.rollback();
        } finally {
            db.setAutoCommit( true );
            db.close();
        }
    }

    /**
     * Writes the principal row, then the profile row, then the user row in one transaction; if any
     * insert fails, all are rolled back and the error is only logged.
     */
    private void insertProfile() throws SQLException {
        Connection db = StatsDataSource.getDataSource().getConnection();
        db.setAutoCommit( false );

        this.factor = Tools.getInt( "password.expiration.delay", 1 );

        try {
            PreparedStatement pstmt =
                db.prepareStatement( StatsDataSource.getSQLProperty( this, "insertProfile.principal" ) );

            try {
                pstmt.setString( 1, getLogin() );
                pstmt.executeUpdate();
            } finally {
                pstmt.close();
            }

            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "insertProfile.profil" ) );

            try {
                pstmt.setString( 1, getLogin() );
                pstmt.setString( 2, getFirstName() );
                pstmt.setString( 3, getLastName() );
                // The expiry date is now plus factor days; with factor 90 that is 90 * 86,400,000
                // = 7,776,000,000 ms ahead. factor is an int, but the product is computed in long
                // because DAY_IN_MILLIS is long.
                pstmt.setDate(
                    4, new Date( System.currentTimeMillis() + (factor * DAY_IN_MILLIS) ) );
                pstmt.executeUpdate();
            } finally {
                pstmt.close();
            }

            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "insertProfile.user" ) );

            try {
                // With no password set, the login is bound as the second parameter; otherwise the
                // digest stored by setPassword is.
                if ( ((String) profileData.get( "password" )) == null ) {
                    pstmt.setString( 1, getLogin() );
                    pstmt.setString( 2, getLogin() );
                } else {
                    pstmt.setString( 1, getLogin() );
                    pstmt.setString( 2, (String) profileData.get( "password" ) );
                }

                pstmt.executeUpdate();
            } finally {
                pstmt.close();
            }

            db.commit();
        } catch ( Exception e ) {
            log.error( "", e );
            db.rollback();
        } finally {
            db.setAutoCommit( true );
            db.close();
        }
    }

    /**
     * Chooses update or insert by a fresh lookup. exists() returns false when the lookup itself
     * fails, so such an error leads to an insert attempt. The lock is on this instance only, so
     * two Profile objects with the same login are not serialized against each other.
     */
    public synchronized void store() throws SQLException {
        if ( Profile.exists( getLogin() ) ) {
            updateProfile();
        } else {
            insertProfile();
        }
    }

    public void setLogin( String login ) {
        profileData.put( "login", login );
    }

    public void setPassword( String password ) {
        // Non-null passwords are replaced by StringUtil.digest before storing, so the map never
        // holds the clear text. null is stored as null, which makes getPassword query the database
        // and updateProfile leave the password alone.
        profileData.put( "password", (password == null) ? password : StringUtil.digest( password ) );
    }

    public void setFirstName( String firstName ) {
        profileData.put( "first.name", firstName );
    }

    public void setLastName( String lastName ) {
        profileData.put( "last.name", lastName );
    }

    /**
     * True when the "isProfileInRole" query returns at least one row for this login and role; any
     * error is logged and reported as false.
     */
    public boolean isProfileInRole( String role ) {
        Connection db = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            db = StatsDataSource.getDataSource().getConnection();

            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "isProfileInRole" ) );
            pstmt.setString( 1, getLogin() );
            pstmt.setString( 2, role );
            rs = pstmt.executeQuery();

            return rs.next();
        } catch ( Exception e ) {
            log.error( "", e );

            return false;
        } finally {
            try {
                pstmt.close();
            } catch ( Exception e ) {
            }

            try {
                db.close();
            } catch ( Exception e ) {
            }
        }
    }

    /**
     * Identity is the login alone, so two profiles with the same login but different names are
     * equal; findByGroups depends on this to remove duplicates. A login must be set before these
     * are called.
     */
    @Override
    public int hashCode() {
        return getLogin().hashCode();
    }

    @Override
    public boolean equals( Object object ) {
        return getLogin().equals( ((Profile) object).getLogin() );
    }

    public static boolean exists( String login ) {
        try {
            return (Profile.findByLogin( login ) != null);
        } catch ( Exception e ) {
            log.error( "", e );

            return false;
        }
    }

    /**
     * Binds true as the lock value for this login on a connection in its default commit mode;
     * returns false when the update fails, while errors when closing are only logged.
     */
    public boolean lockUserAccount() {
        boolean flag = true;
        Connection db = null;
        PreparedStatement pstmt = null;

        try {
            db = StatsDataSource.getDataSource().getConnection();

            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "lock.user.account" ) );
            pstmt.setBoolean( 1, true );
            pstmt.setString( 2, getLogin() );
            pstmt.executeUpdate();
        } catch ( Exception e ) {
            log.error( "", e );
            flag = false;
        } finally {
            try {
                if ( pstmt != null ) {
                    pstmt.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }

            try {
                if ( db != null ) {
                    db.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }
        }

        return flag;
    }

    /**
     * Autocommit is forced on so the new count is persisted by executeUpdate itself. A failure in
     * the update or in any close makes the result false.
     */
    public boolean updateLoginTries( int loginTries ) {
        Connection db = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean flag = true;

        try {
            db = StatsDataSource.getDataSource().getConnection();
            db.setAutoCommit( true );

            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "update.login.tries" ) );
            pstmt.setInt( 1, loginTries );
            pstmt.setString( 2, getLogin() );
            pstmt.executeUpdate();
        } catch ( Exception e ) {
            log.error( "", e );
            flag = false;
        } finally {
            try {
                if ( pstmt != null ) {
                    pstmt.close();
                }
            } catch ( Exception e ) {
                flag = false;
            }

            try {
                if ( rs != null ) {
                    rs.close();
                }
            } catch ( Exception e ) {
                flag = false;
            }

            try {
                if ( db != null ) {
                    db.close();
                }
            } catch ( Exception e ) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Returns the stored loginTries, or -1 when no row matches or the query fails. A failing
     * commit at the start is ignored, but exceptions from closing resources in finally do reach
     * the caller.
     */
    public int getLoginTries() throws Exception {
        Connection db = StatsDataSource.getDataSource().getConnection();
        try {
            db.commit();
        } catch ( Exception e ) {
        }
        int loginTries = -1;
        ResultSet rs = null;
        PreparedStatement pstmt = null;

        try {
            db.setAutoCommit( true );
            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( this, "get.login.tries" ) );
            pstmt.setString( 1, getLogin() );
            rs = pstmt.executeQuery();

            if ( rs.next() ) {
                loginTries = rs.getInt( "loginTries" );
            }
        } catch ( Exception e ) {
            log.error( "", e );

            return loginTries;
        } finally {
            if ( rs != null ) {
                rs.close();
            }
            if ( pstmt != null ) {
                pstmt.close();
            }
            db.close();
        }

        return loginTries;
    }

    /**
     * Starts from true, so a login with no row, or a failed query, is reported as locked.
     */
    public boolean isUserAccountLocked() {
        boolean flag = true;
        Connection db = null;
        PreparedStatement pstmt = null;
        try {
            db = StatsDataSource.getDataSource().getConnection();
            String sql = StatsDataSource.getSQLProperty( this, "selectFromPnsProfiles" );
            pstmt = db.prepareStatement( sql );
            pstmt.setString( 1, getLogin() );
            ResultSet rs = pstmt.executeQuery();

            if ( rs.next() ) {
                flag = rs.getBoolean( "locked" );
            }
        } catch ( Exception e ) {
            log.error( "", e );
        } finally {
            try {
                if ( db != null && !db.isClosed() ) {
                    db.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }
        }
        return flag;
    }

    /**
     * Expired only when an expiry date exists, the configured delay is greater than 0, and the
     * date lies before now; a delay of 0 or less turns expiry off. Errors are logged and reported
     * as not expired.
     */
    public boolean isPasswordExpired() {
        Connection db = null;
        PreparedStatement pstmt = null;
        Date passwordExpirationDate = null;
        String sql = StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "passwordExpires" );

        try {
            db = StatsDataSource.getDataSource().getConnection();
            pstmt = db.prepareStatement( sql );
            pstmt.setString( 1, getLogin() );

            ResultSet rs = pstmt.executeQuery();

            if ( rs.next() ) {
                passwordExpirationDate = rs.getDate( "expires" );
            }

            if ( (passwordExpirationDate != null) && (Tools.getInt( "password.expiration.delay", 0 ) > 0)
                && (passwordExpirationDate.getTime() < System.currentTimeMillis()) ) {
                return true;
            }

            rs.close();
        } catch ( Exception e ) {
            log.error( "", e );
        } finally {
            try {
                if ( pstmt != null ) {
                    pstmt.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }

            try {
                if ( db != null && !db.isClosed() ) {
                    db.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }
        }
        return false;
    }

    /**
     * Whole days left, counted up: 36 hours left gives 129,600,000 / 86,400,000 = 1, plus 1 = 2;
     * exactly one day left also gives 2. Returns -1 when there is no date, the date has passed, or
     * the query fails.
     */
    public int getExpriresIn() {
        Connection db = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Date passwordExpirationDate = null;
        int expiresIn = -1;

        try {
            db = StatsDataSource.getDataSource().getConnection();
            String sql = StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "passwordExpires" );
            pstmt = db.prepareStatement( sql );
            pstmt.setString( 1, getLogin() );
            rs = pstmt.executeQuery();
            if ( rs.next() ) {
                passwordExpirationDate = rs.getDate( "expires" );
            }
            if ( (passwordExpirationDate != null) && (passwordExpirationDate.getTime() > System.currentTimeMillis()) ) {
                long millisBeforeExpiration = passwordExpirationDate.getTime() - System.currentTimeMillis();
                expiresIn = new Long( millisBeforeExpiration / DAY_IN_MILLIS ).intValue() + 1;
            }
        } catch ( Exception e ) {
            log.error( "", e );
        } finally {
            try {
                if ( pstmt != null ) {
                    pstmt.close();
                }
                if ( rs != null ) {
                    rs.close();
                }
                if ( db != null && !db.isClosed() ) {
                    db.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }
        }

        return expiresIn;
    }

    /**
     * On a matching row, returns four entries in column order password, password1, password2,
     * password3. It returns an empty list when no row matches and null when the query fails.
     */
    public LinkedList getPasswordsList() {
        Connection db = null;
        PreparedStatement pstmt = null;
        LinkedList passwordList = new LinkedList();
        try {
            db = StatsDataSource.getDataSource().getConnection();
            String sql = StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "selectPasswords" );
            pstmt = db.prepareStatement( sql );
            pstmt.setString( 1, getLogin() );
            ResultSet rs = pstmt.executeQuery();
            if ( rs.next() ) {
                passwordList.add( 0, rs.getString( "password" ) );
                passwordList.add( 1, rs.getString( "password1" ) );
                passwordList.add( 2, rs.getString( "password2" ) );
                passwordList.add( 3, rs.getString( "password3" ) );
            }
            return passwordList;
        } catch ( Exception e ) {
            log.error( "", e );
        } finally {
            try {
                if ( db != null && !db.isClosed() ) {
                    db.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }
        }
        return null;
    }

    /**
     * The new password is digested here, so pass the clear text. Entries 1 and 2 of passwordList
     * fill parameters 2 and 3, with nulls turned into "". The list needs at least three entries,
     * because an empty list from getPasswordsList throws on get(1); that error is logged and
     * nothing is written.
     */
    public void updateUserTable( String password, LinkedList passwordList ) {
        Connection db = null;
        PreparedStatement pstmt = null;
        int passwordExpirationDelay = Tools.getInt( "password.expiration.delay", -1 );
        // New expiry is now plus the configured delay in days; with a delay of 30 that is
        // 2,592,000,000 ms ahead. Without the setting, the fallback -1 puts the date one day in
        // the past.
        Date date = new java.sql.Date( System.currentTimeMillis() + DAY_IN_MILLIS * passwordExpirationDelay );
        try {
            db = StatsDataSource.getDataSource().getConnection();
            String sql = StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "updatePasswords" );
            pstmt = db.prepareStatement( sql );
            pstmt.setString( 1, StringUtil.digest( password ) );
            pstmt.setString( 2, (passwordList.get( 1 ) == null) ? "" : (String) passwordList.get( 1 ) );
            pstmt.setString( 3, (passwordList.get( 2 ) == null) ? "" : (String) passwordList.get( 2 ) );
            pstmt.setDate( 4, date );
            pstmt.setString( 5, getLogin() );
            pstmt.executeUpdate();
        } catch ( Exception e ) {
            log.error( "", e );
        } finally {
            try {
                if ( db != null && !db.isClosed() ) {
                    db.close();
                }
            } catch ( Exception e ) {
                log.error( "", e );
            }
        }
    }

    /**
     * Binds false and 0 ahead of the login. It runs on the caller's connection and neither commits
     * nor closes it, so it takes part in the caller's transaction. Returns false on failure
     * instead of throwing.
     */
    public boolean unlockUser( Connection db ) {
        PreparedStatement pstmt = null;
        try {
            pstmt = db.prepareStatement( StatsDataSource.getSQLProperty( "com.obbelio.map.security.Profile", "unlock" ) );
            pstmt.setBoolean( 1, false );
            pstmt.setInt( 2, 0 );
            pstmt.setString( 3, getLogin() );
            pstmt.executeUpdate();

        } catch ( Exception e ) {
            log.error( "", e );
            return false;
        } finally {
            try {
                pstmt.close();
            } catch ( Exception e ) {
                log.error( "", e );
            }
        }
        return true;
    }
}
