/*
 * Represents a named user group stored in database tables, with every SQL text looked up by key
 * through StatsDataSource.getSQLProperty. The finders build Group objects that carry only a name.
 * The membership and role checks each query the database on a connection of their own. Methods
 * that change memberships or roles run their statement and then call updateProfilesRolesAgg on the
 * same connection for each affected login, so the aggregate role rows are rebuilt inside that
 * transaction before commit. updateProfilesRolesAgg also clears the shared principal-group map and
 * the AclFactory cache, so cached groups and ACLs built before the change are dropped.
 */
package com.obbelio.map.security;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.AclImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;

import java.security.Principal;
import java.security.acl.Acl;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements java.security.acl.Group on top of PrincipalImpl, but getName is overridden to read
 * groupData, so the name given through setName is what every query binds as the group name.
 */
public class Group
  extends PrincipalImpl implements java.security.acl.Group
{
  private static final Log log = 
    LogFactory.getLog(Group.class);
  /**
   * Holds the group's attributes by key: "name" as a String and "users" as a String array; only
   * "name" is read back in this class.
   */
  private Map groupData = new HashMap();

  /**
  * Assigns a role to this group and refreshes the
  * aggregated roles of the group's profiles.
  */
  public boolean addRole(String role)
  {
    try
    {
      // Member logins are read before the transaction starts, through getProfiles on its own
      // connection.
      String[] profilesLogins = getProfiles();
      Connection db = StatsDataSource.getDataSource().
        getConnection();
      try
      {
        // Auto-commit is off so the role insert and the rebuilt aggregate rows of every member
        // commit or roll back together; the finally block turns it back on before closing.
        db.setAutoCommit(false);
        PreparedStatement pstmt = 
          db.prepareStatement(StatsDataSource.getSQLProperty(this, "addRole"));
        // The addRole statement takes the role first, then the group name.
        pstmt.setString(1, role);
        pstmt.setString(2, getName());
        pstmt.executeUpdate();
        pstmt.close();
        for(int i = 0; i < profilesLogins.length; i++)
        {
          Principal principal = new PrincipalImpl(profilesLogins[i]);
          // Runs on the same connection, so the aggregate queries see the role row that has not
          // yet been committed.
          updateProfilesRolesAgg(db, principal);
        }
        db.commit();
        return true;
      }
      catch(Exception e)
      { 
        // Any failure, including the RuntimeException thrown by updateProfilesRolesAgg, rolls back
        // and leads to the false return below.
        log.error(e);
        db.rollback();
      }
      finally { db.setAutoCommit(true); db.close(); }
    }
    catch(Exception e)
    { 
      // Reached when reading profiles or getting the connection fails, or when rollback or close
      // fails.
      log.error(e);
    }
    return false;
  }

  /**
  * Removes a role from this group and refreshes the
  * aggregated roles of the group's profiles.
  */
  public boolean removeRole(String role)
  {
    try
    {
      String[] profilesLogins = getProfiles();
      Connection db = StatsDataSource.getDataSource().
        getConnection();
      // Here auto-commit is switched off before the inner try, so a failure in that call is
      // handled by the outer SQLException catch.
      db.setAutoCommit(false);
      try
      {
        PreparedStatement pstmt = 
          db.prepareStatement(
            StatsDataSource.getSQLProperty(this, "removeRole"));
        try
        {
          pstmt.setString(1, role);
          pstmt.setString(2, getName());
          pstmt.execute();
        }
        finally{ pstmt.close(); }
        // Same per-member rebuild as in addRole, inside the same transaction.
        for(int i = 0; i < profilesLogins.length; i++)
        {
          Principal principal = new PrincipalImpl(profilesLogins[i]);
          updateProfilesRolesAgg(db, principal);
        }
        db.commit();
        return true;
      }
      catch(Exception e)
      { 
        log.error("", e);
        db.rollback();
      }
      finally { db.setAutoCommit(true); db.close(); }
    }
    catch(SQLException e)
    { 
      log.error(e);
    }
    return false;
  }

    /**
     * Sets the value that getName returns and that each query binds as the group name.
     */
    public void setName(String name)
    {
        groupData.put("name", name);
    }

    /**
     * Stores the array in groupData; nothing in this class reads it back or writes it to the
     * database.
     */
    public void setUsers(String[] users)
    {
        groupData.put("users", users);
    }


    /**
     * Builds one name-only Group from the groupName column of each row. If the query fails, the
     * error is logged and null is returned; no rows gives an empty array. SQLException escapes
     * only from getting or closing the connection.
     */
    public static Group[] findAll() throws SQLException
    {
        Group[] groups = null;
        Vector v = new Vector();
        Connection db = StatsDataSource.getDataSource().getConnection();
        try
        {
            Statement stmt = null;
            stmt = db.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery(StatsDataSource.getSQLProperty(
                    "com.obbelio.map.security.Group", "findAll"));
                while(rs.next())
                {
                    Group group = new Group();
                    group.setName(rs.getString("groupName"));
                    v.add(group);
                }
            }
            finally{ stmt.close(); }
            groups = new Group[v.size()];
            v.copyInto(groups);
        }
        catch(Exception e)
        {
            log.error("", e);
        }
        finally{ db.close(); }
        return groups;
    }

    /**
     * Same pattern as findAll, with the login bound as the only parameter; it also returns null
     * after a query failure.
     */
    public static Group[] findByMembersLogin(String login) throws SQLException
    {
        Group[] groups = null;
        Vector v = new Vector();
        Connection db = StatsDataSource.getDataSource().getConnection();
        try
        {
            PreparedStatement pstmt = null;
            try
            {
                pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(
                    "com.obbelio.map.security.Group",
                    "findByMembersLogin"));
                pstmt.setString(1, login);
                ResultSet rs = pstmt.executeQuery();
                while(rs.next())
                {
                    Group group = new Group();
                    group.setName(rs.getString("groupName"));
                    v.add(group);
                }
            }
            finally{ pstmt.close(); }
            groups = new Group[v.size()];
            v.copyInto(groups);
        }
        catch(Exception e)
        {
            log.error("", e);
        }
        finally{ db.close(); }
        return groups;
    }

    public static Group[] findGroupsByOwner(Principal owner) throws SQLException
    {
        Group[] groups = null;
        Vector v = new Vector();
        Connection db = StatsDataSource.getDataSource().getConnection();
        try
        {
            PreparedStatement pstmt = null;
            try
            {
                pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(
                    "com.obbelio.map.security.Group",
                    "findGroupsByOwner"));
                // The owner name is bound twice because the configured query takes it in two
                // places.
                pstmt.setString(1, owner.getName());
                pstmt.setString(2, owner.getName());
                ResultSet rs = pstmt.executeQuery();
                while(rs.next())
                {
                    Group group = new Group();
                    group.setName(rs.getString("groupName"));
                    v.add(group);
                }
            }
            finally{ pstmt.close(); }
            groups = new Group[v.size()];
            v.copyInto(groups);
            // The finally block still closes the connection before this return. On failure the
            // method falls through to an empty array, not null.
            return groups;
        }
        catch(Exception e)
        {
            log.error("", e);
        }
        finally{ db.close(); }
        return new Group[0];
    }

    /**
     * Ownership is decided by the Acl that AclFactory builds over the pnsGroupsAcl table for the
     * row whose groupName is this group's name.
     */
    public boolean isOwner(Principal principal) throws SQLException
    {
      DataSource ds = StatsDataSource.getDataSource();
      Acl acl = AclFactory.get(ds, "pnsGroupsAcl", "groupName", getName());
      return acl.isOwner(principal);
    }

    /* returns true if this group has a given string role */
  public boolean isGroupInRole(String role)
  {
    // The handles are declared outside the try so the finally block can close them; errors from
    // those closes are ignored.
    Connection db = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      db = StatsDataSource.getDataSource().getConnection();
      pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(
        this, "isGroupInRole"));
      pstmt.setString(1, role);
      pstmt.setString(2, getName());
      rs = pstmt.executeQuery();
      // The role counts as held when the query returns at least one row; no column is read.
      return rs.next();
    }
    catch(Exception e)
    {
      log.error("", e);
      return false;
    }
    finally
    {
      try{ pstmt.close(); }
      catch(Exception e){}
      try{ db.close(); }
      catch(Exception e){}
    }
  }

  /**
   * True when the isMember query, bound with the principal name and then the group name, returns
   * any row. Every error is logged and reported as false, so a failure looks the same as
   * non-membership.
   */
  public boolean isMember(Principal principal)
  {
    try
    {
      Connection db = StatsDataSource.getDataSource().getConnection();
      try
      {
        PreparedStatement pstmt = null;
        try
        {
          pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(
            this, "isMember"));
          pstmt.setString(1, principal.getName());
          pstmt.setString(2, getName());
          ResultSet rs = pstmt.executeQuery();
          return rs.next();
        }
        finally
        {
          pstmt.close();
        }
      }
      catch(Exception e)
      {
        log.error("", e);
        return false;
      }
      finally{ db.close(); }
    }
    catch(SQLException e)
    {
      log.error(e);
    }
    return false;
  }

    /**
     * Null until setName has been called.
     */
    public String getName()
    {
        return (String)groupData.get("name");
    }


  /*******************************************************
  * Returns a list of all the user logins belonging to
  * this group.
  *******************************************************/
  public String[] getProfiles() throws SQLException
  {
    Connection db = StatsDataSource.getDataSource().getConnection();
    Vector profiles = new Vector();
    try
    {
      PreparedStatement pstmt = null;
      try
      {
        pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(this, "getProfiles"));
        pstmt.setString(1, getName());
        ResultSet rs = pstmt.executeQuery();
        while(rs.next())
        {
          // Reads the first column by position, so the configured query must return the login
          // first.
          profiles.add(rs.getString(1));
        }
      }
      finally
      {
        pstmt.close();
      }
    }
    catch(Exception e)
    {
      log.error("", e);
      // Other exceptions are wrapped so that callers only handle the declared SQLException.
      if(e instanceof SQLException) throw (SQLException)e;
      throw new SQLException(e.toString());
    }
    finally
    {
      db.close();
    }
    // A group with no members yields an empty array.
    String[] sa = new String[profiles.size()];
    profiles.copyInto(sa);
    return sa;
  }

  /**
   * Returns a name-only Group for the first matching row. It returns null both when no row matches
   * and when any error occurs, so exists treats a failed lookup as absent.
   */
  public static Group findGroup(String groupName) throws SQLException
  {
    Group group = null;
    Connection db = StatsDataSource.getDataSource().getConnection();
    try
    {
      PreparedStatement pstmt = null;
      try
      {
        pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(
          "com.obbelio.map.security.Group", "findGroup"));
        pstmt.setString(1, groupName);
        ResultSet rs = pstmt.executeQuery();
        if(rs.next())
        {
          group = new Group();
          group.setName(rs.getString("groupName"));
          return group;
        }
      }
      finally{ pstmt.close(); }
    }
    catch(Exception e)
    {
      log.error("", e);
      return null;
    }
    finally{ db.close(); }
    return null;
  }

  private void updateGroup() throws SQLException
  {
  }

  /**
   * Inserts the group row and then its principal row, binding the name into both statements in one
   * transaction. On failure both are rolled back, and the error is logged rather than thrown.
   */
  private void insertGroup() throws SQLException
  {
    Connection db = StatsDataSource.getDataSource().getConnection();
    db.setAutoCommit(false);
    try
    {
      PreparedStatement pstmt = db.prepareStatement(
        StatsDataSource.getSQLProperty(this, "insertGroup"));
      try
      {
        pstmt.setString(1, getName());
        pstmt.executeUpdate();
      }
      finally{ pstmt.close(); }
      pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(
        this, "insertGroup.principal"));
      try
      {
        pstmt.setString(1, getName());
        pstmt.executeUpdate();
      }
      finally{ pstmt.close(); }
      db.commit();
    }
    catch(Exception e)
    {
      log.error("", e);
      db.rollback();
    }
    finally{ db.setAutoCommit(false); db.close(); }
  }

  /**
   * Picks update or insert by looking the name up first. The lock is on this instance, so it
   * orders calls on one Group object only.
   */
  public synchronized void store() throws SQLException
  {
    if(exists(getName()))
    {
      updateGroup();
    }
    else
    {
      insertGroup();
    }
  }

  /**
   * MessageFormat places tableName at {0} and principalColumn at {1} of the deleteFrom template.
   * These names become part of the SQL text, while loginName is bound as a parameter, so callers
   * pass only fixed identifiers.
   */
  private static void deleteFrom(Connection db, String tableName,
    String principalColumn, String loginName) throws SQLException
  {
    PreparedStatement pstmt = null;
    try
    {
      String sql = new MessageFormat(
        StatsDataSource.getSQLProperty(
          "com.obbelio.map.security.Group",
          "deleteFrom")).format(new Object[]{tableName, principalColumn});
      pstmt = db.prepareStatement(sql);
      pstmt.setString(1, loginName);
      pstmt.executeUpdate();
    }
    finally
    {
      pstmt.close();
    }
  }

  public static void delete(String groupName)
  {
    try
    {
      //update profiles roles agg
      Profile[] profile = Profile.findByGroup(Group.findGroup(groupName));
      // The members are collected on the line above, before any delete runs, while the group and
      // its membership rows still exist.
      Connection db = StatsDataSource.getDataSource().getConnection();
      db.setAutoCommit(false);
      try
      {
        // Both sides of the group ACL are cleared: rows where the group is the principal, and rows
        // that guard the group itself.
        deleteFrom(db, "pnsGroupsAcl", "principal", groupName);
        deleteFrom(db, "pnsGroupsAcl", "groupName", groupName);
        deleteFrom(db, "pnsGroupsRoles", "groupName", groupName);
        deleteFrom(db, "pnsProjectsAcl", "principal", groupName);
        deleteFrom(db, "pnsSharedTablesAcl", "principal", groupName);
        deleteFrom(db, "pnsProfilesGroups", "groupName", groupName);
        // The principal and group rows are removed last, after every table that refers to the
        // name.
        deleteFrom(db, "pnsPrincipals", "principal", groupName);
        deleteFrom(db, "pnsGroups", "groupName", groupName);

        // Aggregates are rebuilt in the same transaction after the membership rows are gone, so
        // this group's roles drop out of each former member's set.
        for(int i = 0; i < profile.length; i++)
        {
          Group.updateProfilesRolesAgg(db,
            new PrincipalImpl(profile[i].getLogin()));
        }
        db.commit();
      }
      catch(Exception e)
      {
        // Any failure rolls back every delete; nothing is thrown to the caller.
        log.error("", e);
        db.rollback();
      }
      finally
      {
        db.setAutoCommit(true);
        db.close();
      }
    }
    catch(SQLException e)
    {
      log.error(e);
    }
  }

  /**
  * Rebuilds the pnsProfilesRolesAgg rows of the given user from the
  * roles returned by two queries, skipping duplicate roles, then clears
  * the ACL caches.
  * @param db this allows the method to participate in the caller's
  * transaction if needed.
  */
  public static void updateProfilesRolesAgg(Connection db, Principal user)
  {
    try
    {
      // Collects the roles from both queries in order, so the same role can appear twice.
      Vector roles = new Vector();
      String sql =
        StatsDataSource.getSQLProperty(
          "com.obbelio.map.security.Group",
          "updateProfilesRolesAgg1");
      // Uses the caller's connection and never commits, so within a transaction the queries see
      // the caller's uncommitted changes.
      PreparedStatement ps = db.prepareStatement(sql);
      ResultSet rs = null;
      ps.setString(1, user.getName());
      try
      {
        rs = ps.executeQuery();
        while( rs.next())
        {
          roles.add(rs.getString(1));
        }
      }
      finally
      {
        if(rs != null) rs.close();
        if(ps != null) ps.close();
      }
      sql =
        StatsDataSource.getSQLProperty(
          "com.obbelio.map.security.Group",
          "updateProfilesRolesAgg2");
      ps = db.prepareStatement(sql);
      ps.setString(1, user.getName());
      try
      {
        rs = ps.executeQuery();
        while( rs.next())
        {
          roles.add(rs.getString(1));
        }
      }
      finally
      {
        if(rs != null) rs.close();
        if(ps != null) ps.close();
      }
      // The user's old aggregate rows, keyed by user.toString(), are deleted before the
      // reinsertion.
      deleteFrom(db, "pnsProfilesRolesAgg", "userLogin", user.toString());
      Enumeration e = roles.elements();
      sql =
        StatsDataSource.getSQLProperty(
          "com.obbelio.map.security.Group",
          "updateProfilesRolesAgg3");
      ps = db.prepareStatement(sql);
      try
      {
      // The map works as a set of roles already inserted; for example, collected roles [a, b, a]
      // produce inserts for a and b only.
      HashMap map = new HashMap();
      while(e.hasMoreElements())
      {
        String element = e.nextElement().toString();
        if(map.get(element) != null) continue;
        // One statement is reused for every insert, with its parameters reset each time.
        ps.clearParameters();
        ps.setString(1, user.getName());
        ps.setString(2, element);
        ps.executeUpdate();
        map.put(element, "");
      }
      }
      finally{ ps.close(); }
    }
    catch(SQLException e)
    {
      log.error(e);
      // SQL failures are rethrown unchecked, so callers that catch Exception roll back their
      // transaction.
      throw new RuntimeException(e);
    }
    finally
    {
      // The caches are cleared in finally, even when the rebuild failed; the shared map is locked
      // while it is cleared.
      synchronized(AclImpl.principalGroupMap)
      {
        AclImpl.principalGroupMap.clear();
      }
      AclFactory.clearCache();
    }
  }

  /**
   * Any lookup error counts as not existing, both through findGroup's null and through this catch.
   */
  public static boolean exists(String aGroupName)
  {
    try
    { return findGroup(aGroupName) == null ? false : true; }
    catch(Exception e)
    { log.error("", e); return false; }
  }

  /**
   * This overload is chosen over equals(Object) only when the argument's static type is Group; it
   * compares names.
   */
  public boolean equals(Group group)
  {
    if(getName().equals(group.getName())) return true;
    return false;
  }

  /**
   * Wraps each member login as a PrincipalImpl; the enumeration is empty if the profile lookup
   * fails.
   */
  public Enumeration members()
  {
    Vector v = new Vector();
    try
    {
      String[] profiles = getProfiles();
      for(int i = 0; i < profiles.length; i++)
      {
        v.add(new PrincipalImpl(profiles[i]));
      }
    }
    catch(Exception e){ log.error("", e); }
    return v.elements();

  }

  /**
   * Inserts the membership, binding the principal name and then the group name, then rebuilds that
   * principal's aggregate roles on the same connection.
   */
  public boolean addMember(Principal principal)
  {
    try
    {
      Connection db = StatsDataSource.getDataSource().getConnection();
      try
      {
        String sql = StatsDataSource.getSQLProperty(this, "addMember");
        PreparedStatement pstmt = db.prepareStatement(sql);
        try
        {
          pstmt.setString(1, principal.getName());
          pstmt.setString(2, getName());
          pstmt.executeUpdate();
        }
        finally
        {
          pstmt.close();
        }
        //update profiles roles agg
        updateProfilesRolesAgg(db, principal);
        return true;
      }
      catch(Exception e)
      {
        // A failure in the aggregate rebuild arrives here as a RuntimeException and is reported as
        // false.
        log.error("", e);
      }
      finally{ db.close(); }
    }
    catch(SQLException e)
    {
      log.error(e);
    }
    return false;
  }

  /**
   * Deletes the membership and rebuilds the principal's aggregate roles in one transaction,
   * returning false after rollback on any failure.
   */
  public boolean removeMember(Principal principal)
  {
    try
    {
      Connection db = StatsDataSource.getDataSource().getConnection();
      db.setAutoCommit(false);
      try
      {
        String sql = StatsDataSource.getSQLProperty(this, "removeMember");
        PreparedStatement pstmt = db.prepareStatement(sql);
        try
        {
          pstmt.setString(1, principal.getName());
          pstmt.setString(2, getName());
          pstmt.execute();
        }
        finally{ pstmt.close(); }
        //update profiles roles agg
        updateProfilesRolesAgg(db, principal);
        db.commit();
        return true;
      }
      catch(Exception e)
      {
        log.error("", e);
        db.rollback();
      }
      finally{ db.setAutoCommit(true); db.close(); }
    }
    catch(SQLException e)
    {
      log.error(e);
    }
    return false;
  }

  public boolean equals(Object object)
  {
    // Compares names with any Principal, so a Group equals another principal with the same name;
    // an argument that is not a Principal throws ClassCastException.
    return getName().equals(((Principal)object).getName());
  }

  public String toString(){ return getName(); }

  /**
   * Command-line check that loads the groups of login admin and prints their count to standard
   * error.
   */
  public static void main(String[] x)
  {
    try
    {
      Group[] grpz = findByMembersLogin("admin");
      System.err.println("±±±±±± grpz = " + grpz.length);
    }
    catch(Exception e)
    {
      log.error(e);
    }
  }
}
