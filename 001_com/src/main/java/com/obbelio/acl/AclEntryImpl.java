/*
 * Holds one principal's permission grants for an ACL: a list of permissions without duplicates, a
 * principal that can be set only once, and a flag that marks the entry as denying. Adding,
 * removing and checking all go through List.contains, so matching depends on the permissions'
 * equals. AclImpl reads isNegative together with checkPermission, and a negative entry that lists
 * a permission denies it.
 */
package com.obbelio.acl;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AclEntryImpl implements AclEntry {
    private static Log log = LogFactory.getLog(AclEntryImpl.class);
    /**
     * Lookups and removals are linear in the number of permissions, because both use equals-based
     * List methods.
     */
    private List permissionsSet = new LinkedList();
    private Principal principal;
    /**
     * No method here clears this flag once setNegativePermissions has set it.
     */
    private boolean isNegative = false;

    public boolean checkPermission(Permission permission) {
        boolean result = false;

        // The result here ignores isNegative, so a negative entry still returns true for a
        // permission it lists.
        if (permissionsSet.contains(permission)) {
            result = true;
        }

        return result;
    }

    public boolean removePermission(Permission permission) {
        boolean result = false;

        if (permissionsSet.contains(permission)) {
            // Only one equal element can exist, because addPermission refuses duplicates.
            permissionsSet.remove(permission);
            result = true;
        }

        return result;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public void setNegativePermissions() {
        isNegative = true;
    }

    /**
     * Each AclEntryImpl can only have one principal assigned to it. This is an
     * immutable relationship.
     *
     */
    public boolean setPrincipal(Principal principal) {
        // Validation runs before the already-set check, so an invalid principal throws even when a
        // principal is already assigned.
        if (principal == null) {
            throw new NullPointerException("Principal cannot be null");
        } else if (principal.equals(new PrincipalImpl("null"))) {
            throw new NullPointerException("Principal name cannot be \"null\"");
        } else if (principal.toString().length() == 0) {
            throw new NullPointerException(
                "Principal name cannot be zero length");
        }

        // The first valid call wins, and later calls return false and leave the principal
        // unchanged.
        if (this.principal == null) {
            this.principal = principal;
            return true;
        } else {
            return false;
        }
    }

    public Enumeration permissions() {
        // The enumeration walks a Vector copy, so later add or remove calls do not affect a caller
        // still iterating it.
        Vector v = new Vector(permissionsSet);

        return v.elements();
    }

    public Object clone() {
        try {
            // The clone gets its own copy of this entry's permission list.
            AclEntryImpl copy = (AclEntryImpl) super.clone();
            copy.permissionsSet = new LinkedList(permissionsSet);

            return copy;
        } catch (Exception e) {
            // When cloning fails, the error is logged and the method returns null instead of
            // throwing.
            log.error("", e);

            return null;
        }
    }

    public boolean isNegative() {
        return isNegative;
    }

    public boolean addPermission(Permission permission) {
        // A permission that is already present returns false and is not added a second time.
        if (!permissionsSet.contains(permission)) {
            permissionsSet.add(permission);

            return true;
        }

        return false;
    }
}
