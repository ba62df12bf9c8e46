/*
 * Keeps one database row per shared table path, holding how many workspace layers reference that
 * table, and looks up each operation's SQL text by key through StatsDataSource.getSQLProperty.
 * Every static lookup and every instance write gets its own connection from StatsDataSource's data
 * source and closes it before returning. Instances are plain value holders: count changes stay in
 * memory until create or update writes them. Access rights live in a separate ACL table keyed by
 * path name. create(Principal) grants the creator USE and DOWNLOAD, checkPermission reads that
 * ACL, and delete(Principal) removes the ACL entries before the row.
 */
package com.obbelio.map.db;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.security.Role;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SharedTable {

  private static Log log = LogFactory.getLog(SharedTable.class);

  private String  pathName;
  /**
   * Changed in memory by addReferenceCount and removeReferenceCount, and written to the database
   * only by create() or update().
   */
  private int     referenceCount;

  public static final String ACL_TABLE = "pnsSharedTablesAcl";
  public static final String ACL_KEYNAME = "pathName";
  public static final String TABLE = "pnsSharedTables";
  public static final String ERROR_CANNOT_WRITE_NOT_OWNER = "error.cannot_write_not_owner";


  /**
   * Gives an empty path and a zero count, so setPathName must be called before any database method
   * uses this instance.
   */
  public SharedTable() {
    pathName = "";
    referenceCount = 0;
  }

  public SharedTable(String pathName) throws Exception {
    this.pathName = pathName;
    referenceCount = 0;

  }



  /**
   * @return a <code>Vector</code> of <code>SharedTable</code>.
   *         The <code>SharedTable</code> contained in the <code>Vector</code> are those
   *         that the <code>Principal</code> is allowed to use.
   */
  public static Vector getSharedTables(String principalName) throws Exception {
    // getSharedTablesAlt is run with no bound parameters, so the principal cannot narrow the
    // query; filtering by caller happens here, with one node lookup and one ACL lookup per
    // returned row.
    Vector sharedTablesVector = new Vector();
    NodeFactory factory = new NodeFactory();

    DataSource ds = StatsDataSource.getDataSource();
    // The connection is taken before the try, so if getConnection throws there is nothing for the
    // finally block to close.
    Connection db = ds.getConnection();
    Principal caller = null;

    try {
      caller = new PrincipalImpl(principalName);
      String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.SharedTable", "getSharedTablesAlt");

      PreparedStatement pstmt = db.prepareStatement(sql);
      ResultSet rs = pstmt.executeQuery();

      while (rs.next()) {
        SharedTable sharedTable = new SharedTable(rs.getString("pathName"), rs.getInt("refCount"));


        Node node = factory.getNode(sharedTable.getPathName());
        /**
         * This function makes sure the Shared Table
         * 1) Still exists in the PathName it was stored in
         * 2) Is still a TableNode
         * 3) Is allowed to be seen, meaning the caller has USE permission
         */
        if (node != null && node instanceof TableNode) {
          if (sharedTable.checkPermission(caller, Permissions.USE)) {
            sharedTablesVector.addElement(sharedTable);
          }
        }
      }

      rs.close();
      pstmt.close();
    } finally {
      if (db != null) {
        try {
          db.close();
        } catch (Exception e) {
          log.error("", e);
        }
      }
    }
    return sharedTablesVector;
  }



  public SharedTable(String pathName, int referenceCount) throws Exception {
    this.pathName = pathName;
    this.referenceCount = referenceCount;

  }


  /**
   * Returns true when the isShared query, bound to the path and the fixed string "use", yields at
   * least one row. Unlike get, exceptions reach the caller once statement and connection are
   * closed.
   */
  public static boolean isShared(String pathName) throws Exception {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.SharedTable", "isShared");

    Connection connection = null;

    try {
      connection = StatsDataSource.getDataSource().getConnection();
      pstmt = connection.prepareStatement(sql);
      pstmt.setString(1, pathName);
      pstmt.setString(2, "use");
      rs = pstmt.executeQuery();
      if (rs.next()) {
        return true;
      } else {
        return false;
      }
    } finally {
      try {
        if (pstmt != null) {
          try {
            pstmt.close();
          } catch (Exception e) {
            ;
          }
        }
        if (connection != null) {
          try {
            connection.close();
          } catch (Exception e) {
            ;
          }
        }
      } catch (Exception ee) {
        ;
      }
    }
  }




  /**
   * Returns the first matching row, or null both when no row matches and when any exception is
   * raised (which is logged). A caller therefore cannot tell a missing row from a database
   * failure.
   */
  public static SharedTable get(String pathName) {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.SharedTable", "get");

    Connection connection = null;

    try {
      connection = StatsDataSource.getDataSource().getConnection();
      pstmt = connection.prepareStatement(sql);
      pstmt.setString(1, pathName);
      rs = pstmt.executeQuery();

      SharedTable table = null;
      if (rs.next()) {
        table = new SharedTable(rs.getString("pathName"), rs.getInt("refCount"));
      }
      return table;
    } catch (Exception e) {
      log.error("", e);
      return null;
    } finally {
      try {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception e) {
            ;
          }
        }
        if (pstmt != null) {
          try {
            pstmt.close();
          } catch (Exception e) {
            ;
          }
        }
        if (connection != null) {
          try {
            connection.close();
          } catch (Exception e) {
            ;
          }

        }
      } catch (Exception ee) {
        ;
      }
    }
  }

  /**
   * An empty table gives a zero-length array, while any failure gives null after logging, so
   * callers must check for both.
   */
  public static SharedTable[] getAll() {
    Statement st = null;
    ResultSet rs = null;
    String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.SharedTable", "getAll");

    Connection connection = null;

    try {
      connection = StatsDataSource.getDataSource().getConnection();
      st = connection.createStatement();
      rs = st.executeQuery(sql);

      Vector vector = new Vector();
      while (rs.next()) {
        vector.addElement(new SharedTable(rs.getString("pathName"), rs.getInt("refCount")));
      }
      // The Vector is used because the row count is unknown until the cursor ends; copyInto then
      // fills an array of exactly that size.
      SharedTable[] tables = new SharedTable[vector.size()];
      vector.copyInto(tables);

      return tables;
    } catch (Exception e) {
      log.error("", e);
      return null;
    } finally {
      try {
        if (st != null) {
          try {
            st.close();
          } catch (Exception e) {
            ;
          }
        }
        if (connection != null) {
          try {
            connection.close();
          } catch (Exception e) {
            ;
          }
        }
      } catch (Exception ee) {
        ;
      }
    }
  }


  /**
   * Inserts the current path and count. Errors propagate to the caller, unlike update, which
   * swallows them.
   */
  public void create() throws Exception {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.SharedTable", "create");

    Connection connection = null;
    connection = StatsDataSource.getDataSource().getConnection();
    try {
      // This parses as (!autoCommit) == true, so auto-commit is switched on only when it is off,
      // making the insert commit at once on this connection.
      if (!connection.getAutoCommit() == true) {
        connection.setAutoCommit(true);
      }
      pstmt = connection.prepareStatement(sql);
      pstmt.setString(1, pathName);
      pstmt.setInt(2, referenceCount);
      pstmt.executeUpdate();
    } finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (Exception e) {
          ;
        }
      }

      if (connection != null) {
        try {
          connection.close();
        } catch (Exception e) {
          ;
        }
      }
    }
  }




  /**
   * Builds the ACL for this path from the ACL table, matching ACL_KEYNAME against the path, and
   * lets it decide for the given principal and permission. Each call performs a fresh lookup.
   */
  public boolean checkPermission(Principal principal, Permission permission) throws Exception {
    DataSource dataSource = StatsDataSource.getDataSource();

    String pathname = getPathName();

    Acl acl = AclFactory.get(dataSource, "'" + ACL_TABLE + "'", ACL_KEYNAME, pathname);
    return acl.checkPermission(principal, permission);
  }

  /**
   * Tries the path as given, then, if it does not end in .tab in any case, with ".tab" and then
   * ".TAB" appended. For example, "roads" tries "roads", "roads.tab" and "roads.TAB", while
   * "roads.Tab" tries only itself. If nothing is registered, only a SystemAdministrator passes,
   * whatever permission was asked for.
   */
  public static boolean checkPermission(String nativePathname, Principal principal, Permission permission) throws
    Exception {

    SharedTable st = SharedTable.get(nativePathname);

    if (st == null) {
      if (!nativePathname.toLowerCase().endsWith(".tab")) {
        st = SharedTable.get(nativePathname + ".tab");
      }
    }
    if (st == null) {
      if (!nativePathname.toLowerCase().endsWith(".tab")) {
        st = SharedTable.get(nativePathname + ".TAB");
      }
    }
    if (st == null) {
      if (Role.isUserInRole(principal, "SystemAdministrator")) {
        return true;
      } else {
        return false;
      }
    }

    return st.checkPermission(principal, permission);
  }







  /**
   * The ACL entries are deleted first, so if that step throws, the table row remains.
   */
  public void delete(Principal principal) throws Exception {

    AclFactory.delete(principal, StatsDataSource.getDataSource(), SharedTable.ACL_TABLE, SharedTable.ACL_KEYNAME,
                      pathName);
    delete();
  }



  /**
   * Because get also returns null on a database error, the insert may be attempted in that case
   * too.
   */
  public void create(Principal principal) throws Exception {
    if (get(getPathName()) == null) {
      create();
    }
//create the first AclEntry
    Acl acl = AclFactory.create(StatsDataSource.getDataSource(), ACL_TABLE, ACL_KEYNAME, pathName, principal);
    // The creator's first entry grants USE and DOWNLOAD. USE is the permission getSharedTables
    // requires before listing a table.
    AclEntry entry = new AclEntryImpl();
    entry.setPrincipal(principal);
    entry.addPermission(Permissions.USE);
    entry.addPermission(Permissions.DOWNLOAD);
    acl.addEntry(principal, entry);

  }



  /**
   * Binds the count first and the path second to match the update SQL. Errors are logged and
   * swallowed, so a loop such as removeSharedTableReferences keeps going after a failed write.
   */
  public void update() {
    PreparedStatement pstmt = null;
    String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.SharedTable", "update");

    Connection connection = null;

    try {
      connection = StatsDataSource.getDataSource().getConnection();
      if (!connection.getAutoCommit() == true) {
        connection.setAutoCommit(true);
      }
      pstmt = connection.prepareStatement(sql);
      pstmt.setInt(1, referenceCount);
      pstmt.setString(2, pathName);

      pstmt.executeUpdate();
    } catch (Exception e) {
      log.error("", e);
    } finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (Exception e) {
          ;
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception e) {
          ;
        }
      }
    }
  }



  public void delete() throws Exception {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.SharedTable", "delete");

    Connection connection = null;

    connection = StatsDataSource.getDataSource().getConnection();
    try {
      if (!connection.getAutoCommit() == true) {
        connection.setAutoCommit(true);
      }
      pstmt = connection.prepareStatement(sql);
      pstmt.setString(1, pathName);
      pstmt.executeUpdate();
    } catch (Exception e) {
      // The SQL text is logged before rethrowing, so the caller still sees the failure.
      log.error("SharedTable.delete() sql bugged ? = " + sql);
      throw e;
    } finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (Exception e) {
          ;
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception e) {
          ;
        }
      }

    }
  }



  public void  addReferenceCount() {
    referenceCount++;
  }

  /**
   * There is no lower bound here, so the count can go negative. removeSharedTableReferences
   * decrements only when the count is above zero.
   */
  public void  removeReferenceCount() {
    referenceCount--;
  }


  public String getPathName() {
    return pathName;
  }

  public void setPathName(String pathName) {
    this.pathName = pathName;
  }

  public int getReferenceCount() {
    return referenceCount;
  }

  public void setReferenceCount(int referenceCount) {
    this.referenceCount = referenceCount;
  }


  /**
   * Removes the shared table references held by the table layers of a workspace.
   * @param workspace a <code>Workspace</code>,
   */
  public static void removeSharedTableReferences(Workspace workspace) {
    // For each TableLayer whose workspace table is a PersistentTable, the stored count for that
    // file is lowered by one and written back. Layers of any other kind, and files with no shared
    // row, are skipped. Each decrement costs one get and one update, each on its own connection.
    Geoset lis;
    LayerInterface li;
    PersistentTable p;
    SharedTable table;

    lis = workspace.getGeoset();
    for (int i = 0; i < lis.size(); i++) {
      li = lis.layerAt(i);

      if (li instanceof TableLayer) {
        if (workspace.getTable(li.getName()) instanceof PersistentTable) {
          p = (PersistentTable)workspace.getTable(li.getName());
          // The lookup key is the string form of p.getFile() and must equal the stored pathName
          // exactly. No .tab variants are tried here, unlike the static checkPermission.
          table = get(p.getFile().toString());
          // remove the reference to the shared table
          if (table != null && table.getReferenceCount() > 0) {
            table.removeReferenceCount();
            table.update();
          }
        }
      }
    }

  }

}
