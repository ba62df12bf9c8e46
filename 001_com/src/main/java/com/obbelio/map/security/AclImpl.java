/*
 * Implements java.security.acl.Acl directly on an ACL table in which each row links targetValue, a
 * principal name and one permission. Each query opens its own connection from StatsDataSource and
 * formats SQL from getSQLProperty with {0} as the table and {1} as the target column, binding
 * values as parameters. entries() underlies getAclEntry, addEntry, removeEntry and getPermissions,
 * while checkPermission and isOwner query counts directly. addOwner, addEntry, removeEntry and
 * deleteOwner check ownership, run in a transaction and call AclFactory.clearCache() after
 * committing; only the name and the last confirmed owner persist between calls.
 */
package com.obbelio.map.security;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AclImpl implements Acl {

    private static final Log log = LogFactory.getLog(AclImpl.class);


    DataSource dataSource;


    String aclTable;


    String targetColumn;


    String targetValue;


    /**
     * Held in memory only; no query reads or writes it.
     */
    String name;


    /**
     * Last principal confirmed as owner, used by isOwner as a shortcut; set by the owner
     * constructor and isOwner, reset to null by deleteOwner.
     */
    Principal owner;

    AclFactoryImpl aclFactory;
    
    /**
     * Binds to one target; no query runs until a method is called.
     */
    public AclImpl(DataSource dataSource, String aclTable, String targetColumn, String targetValue, AclFactoryImpl aclFactory) {
        this.dataSource = dataSource;
        this.aclTable = aclTable;
        this.targetColumn = targetColumn;
        this.targetValue = targetValue;
        this.aclFactory = aclFactory;
    }

    /**
     * Also inserts an OWNER row for owner, outside any transaction and without an ownership check.
     * this.owner is set only if the insert succeeds; failures, such as a null owner, are logged
     * and the object is still constructed.
     */
    public AclImpl(DataSource dataSource, String aclTable, String targetColumn, String targetValue, Principal owner, AclFactoryImpl aclFactory) {
        this(dataSource, aclTable, targetColumn, targetValue,aclFactory);

        try {
            Connection db = StatsDataSource.getDataSource().getConnection();
            try {
                addPermission(db, owner, Permissions.OWNER);
                this.owner = owner;
            } catch (Exception e) {
                log.error("Error when trying to add permission '" + Permissions.OWNER + "' for '" + owner + "' on '" + targetValue + "'", e);
            } finally {
                db.close();
            }
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    @Override
    public Enumeration entries() {
        // Reads all rows for targetValue, then folds them into AclEntry objects: only consecutive
        // rows with the same principal name share an entry, so rows (alice, read), (alice, write),
        // (bob, read) give two entries, while rows ordered alice, bob, alice give three.
        final List entries = new ArrayList();
        List principals = new ArrayList();
        List permissions = new ArrayList();

        Principal principal = null;
        AclEntry entry = null;

        try {
            Connection db = StatsDataSource.getDataSource().getConnection();
            try {
                PreparedStatement pstmt = null;
                try {
                    String sql = new MessageFormat(StatsDataSource.getSQLProperty(this, "entries")).format(new Object[]{aclTable, targetColumn});
                    pstmt = db.prepareStatement(sql);
                    pstmt.setString(1, targetValue);
                    ResultSet rs = pstmt.executeQuery();
                    // Names and permissions go into two parallel lists that are consumed in step
                    // below.
                    while (rs.next()) {
                        principals.add(rs.getString(1));
                        permissions.add(rs.getString(2));
                    }
                } finally {
                    pstmt.close();
                }
            } finally {
                db.close();
            }
            Iterator itPrincipals = principals.iterator();
            Iterator itPermissions = permissions.iterator();

            while (itPrincipals.hasNext()) {
                String principalName = (String) itPrincipals.next();

                // Each new name is resolved as a Group when Group.findGroup finds one, else as a
                // PrincipalImpl; the null test covers the first row.
                if (principal == null || !principalName.equals(principal.getName())) {
                    Group group = Group.findGroup(principalName);
                    if (group != null) {
                        principal = group;
                    } else {
                        principal = new PrincipalImpl(principalName);
                    }
                    entry = new AclEntryImpl();
                    entries.add(entry);
                    entry.setPrincipal(principal);
                }

                Permission permission = new PermissionImpl((String) itPermissions.next());
                entry.addPermission(permission);

            }
        } catch (Exception e) {
            // Any failure is logged and the entries gathered so far, possibly none, are returned.
            log.error("", e);
        }

        // Iterates a fixed snapshot of the list; nextElement past the end throws
        // IndexOutOfBoundsException rather than NoSuchElementException.
        return (Enumeration) new Enumeration() {
            int n = 0;
            @Override
            public boolean hasMoreElements() {
                if (n < entries.size()) {
                    return true;
                }
                return false;
            }
            @Override
            public Object nextElement() {
                Object obj = entries.get(n);
                n++;
                return obj;
            }
        };


    }

    /**
     * Inserts one row (targetValue, principal.getName(), permission.toString()) on the caller's
     * connection, leaving commit or rollback to the caller.
     */
    private void addPermission(Connection db, Principal principal, Permission permission) throws SQLException {
        String sql = new MessageFormat(StatsDataSource.getSQLProperty(this, "addPermission")).format(new Object[]{aclTable, targetColumn});
        PreparedStatement pstmt = db.prepareStatement(sql);
        try {
            pstmt.setString(1, targetValue);
            pstmt.setString(2, principal.getName());
            pstmt.setString(3, permission.toString());
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }

    }


    @Override
    public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException {
        // Only an existing owner may add one. The OWNER row is inserted only if owner is not
        // already one, yet true is returned either way; that isOwner check uses its own connection
        // and may record owner in this.owner.
        if (isOwner(caller)) {
            try {
                Connection db = StatsDataSource.getDataSource().getConnection();
                db.setAutoCommit(false);
                try {
                    if (!isOwner(owner)) {
                        addPermission(db, owner, Permissions.OWNER);
                    }
                    db.commit();
                    // Reached only after a successful commit; a failed insert rolls back and
                    // returns false without clearing.
                    AclFactory.clearCache();
                    return true;
                } catch (Exception e) {
                    log.error("", e);
                    db.rollback();
                    return false;
                } finally {
                    // Auto-commit is restored before close whether the work committed or rolled
                    // back.
                    db.setAutoCommit(true);
                    db.close();
                }
            } catch (SQLException e) {
                log.error("", e);
                return false;
            }
        } else {
            throw new NotOwnerException();
        }
    }

    @Override
    public void setName(final Principal caller, final String name) throws NotOwnerException {
        // The name is kept in memory and not written to the database.
        if (isOwner(caller)) {
            this.name = name;
        } else {
            throw new NotOwnerException();
        }
    }

    /**
     *
     * Checks if the Caller has the permission given.
     */
    @Override
    public boolean checkPermission(Principal caller, Permission permission) {

        // Callers in the SystemAdministrator role pass every check without a query.
        if (Role.isUserInRole(caller, "SystemAdministrator")) {
            return true;
        }


        try {
            Connection db = StatsDataSource.getDataSource().getConnection();
            try {

                // first we look up in the aclTable with the Caller selected
                // if the caller has the required permission
                String sql = new MessageFormat(StatsDataSource.getSQLProperty(this, "checkPermission")).format(new Object[]{aclTable, targetColumn});

                // Bound values are targetValue, the caller's name and the permission; the first
                // column is read as a count of matching rows.
                PreparedStatement pstmt = db.prepareStatement(sql);
                pstmt.setString(1, targetValue);
                pstmt.setString(2, caller.getName());
                pstmt.setString(3, permission.toString());

                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    try {
                        int count = rs.getInt(1);
                        // A positive count answers at once; a zero count or an empty result falls
                        // through to the group query.
                        if (count > 0) {
                            return true;
                        }
                    } finally {
                        rs.close();
                        pstmt.close();
                    }
                }


                // second, we look up in the ACL table again, trying to accumulate this time
                // the PRINCIPALS and including the ones in groups.
                sql = new MessageFormat(StatsDataSource.getSQLProperty(this, "checkPermission.group")).format(new Object[]{aclTable, aclTable + "." + targetColumn});

                // The group template gets the target column qualified as aclTable.column and the
                // same three bound values; its count decides the result.
                pstmt = db.prepareStatement(sql);
                pstmt.setString(1, targetValue);
                pstmt.setString(2, caller.getName());
                pstmt.setString(3, permission.toString());

                rs = pstmt.executeQuery();
                if (rs.next()) {
                    try {
                        int count = rs.getInt(1);
                        return count > 0;
                    } finally {
                        rs.close();
                        pstmt.close();
                    }
                }
                // An empty result from the group query means no permission.
                return false;


            } catch (Exception e) {
                // Errors deny the permission rather than propagate.
                log.error("", e);
                return false;
            } finally {
                db.close();
            }
        } catch (SQLException e) {
            log.error("", e);
            return false;
        }



    }


    /**
     * Finds the entry for principal by a full entries() scan, which runs a query; when none
     * matches, an empty entry for that principal is returned, never null.
     */
    private AclEntry getAclEntry(Principal principal) {
        Enumeration en = entries();
        AclEntry aclE = null;
        while (en.hasMoreElements()) {
            aclE = (AclEntry) en.nextElement();
            if (aclE.getPrincipal().equals(principal)) {
                return aclE;
            }
        }
        // we create here an empty AclEntry if none is found
        aclE = new AclEntryImpl();
        aclE.setPrincipal(principal);
        return aclE;
    }


    @Override
    public boolean addEntry(Principal caller, AclEntry aclEntry) throws NotOwnerException {
        // Stored permissions are subtracted first, so with {read} stored and {read, write} given
        // only write is inserted; true is returned even when nothing is new.
        if (isOwner(caller)) {

            try {


                List list = new LinkedList();
                AclEntry dbAclEntry = getAclEntry(aclEntry.getPrincipal());

                Enumeration e = aclEntry.permissions();
                Principal principal = aclEntry.getPrincipal();
                while (e.hasMoreElements()) {
                    Permission permission = (Permission) e.nextElement();
                    if (!dbAclEntry.checkPermission(permission)) {
                        list.add(permission);
                    }
                }

                Connection db = StatsDataSource.getDataSource().getConnection();
                db.setAutoCommit(false);
                try {
                    // All inserts share one transaction: any failure rolls them all back and
                    // returns false.
                    for (int n = 0; n < list.size(); n++) {
                        Permission permission = (Permission) list.get(n);
                        addPermission(db, principal, permission);
                    }
                    db.commit();
                    AclFactory.clearCache();
                    return true;
                } catch (Exception ex) {
                    log.error("", ex);
                    db.rollback();
                    return false;
                } finally {
                    db.setAutoCommit(true);
                    db.close();
                }
            } catch (SQLException ex) {
                log.error("", ex);
                return false;
            }
        } else {
            throw new NotOwnerException();
        }
    }


    @Override
    public boolean isOwner(Principal owner) {
        // Three checks in order: the remembered owner, the SystemAdministrator role, then a
        // database OWNER check whose success is remembered in this.owner.
        if (this.owner != null && this.owner.equals(owner)) {
            return true;
        }
        if (Role.isUserInRole(owner, "SystemAdministrator")) {
            return true;
        }

        if (checkPermission(owner, Permissions.OWNER)) {
            this.owner = owner;
            return true;
        }
        return false;
    }



    @Override
    public String getName() {
        return name;
    }


    /**
     * Deletes the row for targetValue, principal and permission. The principal is bound with
     * toString(), whereas addPermission stores getName(), so a row matches only when the two
     * strings agree.
     */
    private void removePermission(Connection db, Principal principal, Permission permission) throws SQLException {
        String sql = new MessageFormat(StatsDataSource.getSQLProperty(this, "removePermission")).format(new Object[]{aclTable, targetColumn});
        PreparedStatement pstmt = db.prepareStatement(sql);
        log.info("removePermission() " + aclTable + ";" + targetColumn + ";" + targetValue + ";" + principal + ";" + permission);
        try {
            pstmt.setString(1, targetValue);
            pstmt.setString(2, principal.toString());
            pstmt.setString(3, permission.toString());
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }

    }


    @Override
    public boolean removeEntry(Principal owner, AclEntry aclEntry) throws NotOwnerException {
        if (isOwner(owner)) {
            // The last-owner guard applies only when the entry's principal counts as an owner.
            // With alice{owner} and bob{read}, removing alice's entry holding owner gives n = 1
            // and throws LastOwnerException, while removing her entry holding only read proceeds.
            if (isOwner(aclEntry.getPrincipal())) {
                // we must verify that there would still be at least one OWNER of this ACL
                // for this, we count the number of owner
                // then we compare with the current aclEntry

                Enumeration en = entries();
                int n = 0;
                while (en.hasMoreElements()) {
                    AclEntry e = (AclEntry) en.nextElement();
                    if (e.checkPermission(new PermissionImpl("owner"))) {
                        n++;
                    }
                }
                if (n <= 1 && aclEntry.checkPermission(new PermissionImpl("owner"))) {
                    throw new LastOwnerException(targetValue);
                }
            }


            try {


                Connection db = StatsDataSource.getDataSource().getConnection();
                db.setAutoCommit(false);
                try {
                    Principal principal = aclEntry.getPrincipal();
                    Enumeration e = aclEntry.permissions();
                    // Every permission in the given entry is deleted in one transaction; a
                    // permission with no stored row deletes nothing and does not fail.
                    while (e.hasMoreElements()) {
                        Permission permission = (Permission) e.nextElement();
                        removePermission(db, principal, permission);
                    }
                    db.commit();
                    AclFactory.clearCache();
                    return true;
                } catch (Exception e) {
                    log.error("", e);
                    db.rollback();
                    return false;
                } finally {
                    db.setAutoCommit(true);
                    db.close();
                }
            } catch (SQLException e) {
                log.error("", e);
                return false;
            }
        } else {
            throw new NotOwnerException();
        }
    }


    @Override
    public Enumeration getPermissions(Principal principal) {
        Vector v = new Vector();

        // Returns the permissions of the first entry whose principal equals principal, or null
        // rather than an empty enumeration when none does.
        Enumeration e = entries();
        while (e.hasMoreElements()) {
            AclEntry entry = (AclEntry) e.nextElement();
            if (entry.getPrincipal().equals(principal)) {
                return entry.permissions();
            }
        }
        return null;
    }


    /**
     * Removes owner's OWNER row without the last-owner guard of removeEntry and returns true after
     * commit whether or not a row matched. this.owner is cleared whichever owner was removed, so
     * the next isOwner call goes back to the role and database checks.
     */
    public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException {
        if (isOwner(caller)) {
            try {

                Connection db = StatsDataSource.getDataSource().getConnection();
                db.setAutoCommit(false);
                try {
                    removePermission(db, owner, Permissions.OWNER);
                    db.commit();
                    this.owner = null;
                    AclFactory.clearCache();
                    return true;
                } catch (Exception e) {
                    log.error("", e);
                    db.rollback();
                    return false;
                } finally {
                    db.setAutoCommit(true);
                    db.close();
                }
            } catch (SQLException e) {
                log.error("", e);
                return false;
            }
        } else {
            throw new NotOwnerException();
        }

    }
}
