/*
 * Implements an access-control list whose entries are stored by principal name, with a list of
 * owners who may change it. checkPermission and isOwner each grant everything to principals in the
 * SystemAdministrator role, then check the principal itself, then check the groups listed for the
 * principal's name in the static principalGroupMap. The mutators take a caller and act only when
 * that caller qualifies; otherwise they return false or do nothing, and none of them throws. This
 * class only reads principalGroupMap, and every instance shares it.
 */
package com.obbelio.acl;

import com.obbelio.map.security.Role;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AclImpl implements Acl {
    /**
     * Maps a principal name to its AclEntry, so there is one entry per name. Adding another entry
     * under the same name replaces the earlier one.
     */
    private Map entryMap = new HashMap();
    private String name;
    /**
     * Owner membership is tested with Principal.equals through contains.
     */
    private ArrayList owners = new ArrayList();

    /**
     * Maps a principal name to a Collection of group Principals, and both checkPermission and
     * isOwner read it.
     */
    public static Map principalGroupMap = new HashMap();

    public AclImpl() {
        super();
    }

    public AclImpl(Principal owner) {
        this();
        owners.add(owner);
    }

    /**
     * Enumerates the entries in this ACL. Each element in the enumeration is of
     * type AclEntry.
     *
     * @return an enumeration of the entries in this ACL
     */
    public Enumeration entries() {
        Vector v = new Vector(entryMap.values());

        return v.elements();
    }

    public boolean addOwner(Principal caller, Principal owner)
        throws java.security.acl.NotOwnerException {
        // An owner who is already present returns false, the same result as an unauthorised
        // caller.
        if (isOwner(caller) && !owners.contains(owner)) {
            owners.add(owner);

            return true;
        }

        return false;
    }

    public void setName(Principal caller, String name)
        throws java.security.acl.NotOwnerException {
        // Only direct owners pass this check. Unlike isOwner, administrators and group owners are
        // not accepted, and for them the call silently does nothing.
        if (owners.contains(caller)) {
            this.name = name;
        }
    }

    public boolean checkPermission(Principal principal, Permission permission) {
        // Administrators are allowed to do anything.
        if (Role.isUserInRole(principal, "SystemAdministrator")) {
            return true;
        }

        // Regular access checks of individual user.
        AclEntryImpl aclEntry = (AclEntryImpl) entryMap.get(principal.getName());

        // The individual entry decides before groups do, but only when it lists the permission.
        // For example, a negative user entry listing "read" returns false even if a group grants
        // "read". A user entry that does not list it falls through to the groups.
        if ((aclEntry != null) && aclEntry.checkPermission(permission)) {
            return !aclEntry.isNegative();
        }

        // Access checks based on the user's group membership.
        Collection c = (Collection) principalGroupMap.get(principal.getName());

        if (c == null) {
            return false;
        }

        Iterator it = c.iterator();

        while (it.hasNext()) {
            aclEntry = (AclEntryImpl) entryMap.get((
                        (Principal) it.next()).getName());

            // Negative group entries are skipped, so groups can only grant a permission, and one
            // matching group is enough.
            if ((aclEntry != null) && !aclEntry.isNegative()
                    && aclEntry.checkPermission(permission)) {
                return true;
            }
        }

        return false;
    }

    public boolean addEntry(Principal caller, AclEntry aclEntry)
        throws NotOwnerException {
        if (isOwner(caller)) {
            // The key is the name of the entry's own principal, not the caller's.
            String name = aclEntry.getPrincipal().getName();

            entryMap.put(name, aclEntry);

            return true;
        }

        return false;
    }

    public boolean isOwner(Principal owner) {
        // Administrators are allowed to do anything.
        if (Role.isUserInRole(owner, "SystemAdministrator")) {
            return true;
        }

        // Check if the user is a direct owner.
        if (owners.contains(owner)) {
            return true;
        }

        // Access checks based on the user's group membership.
        String ownerName = owner.getName();
        Collection c = (Collection) principalGroupMap.get(ownerName);

        if (c == null) {
            return false;
        }

        Iterator it = c.iterator();

        while (it.hasNext()) {
            Principal principal = (Principal) it.next();

            // Group principals are matched against the owners list with equals.
            if (owners.contains(principal)) {
                return true;
            }
        }

        return false;
    }

    public String getName() {
        return name;
    }

    public boolean removeEntry(Principal principal, AclEntry aclEntry)
        throws NotOwnerException {
        // The lookup uses only the name of the given entry's principal, so whatever entry is
        // stored under that name is removed, even if it is a different object.
        AclEntryImpl aclEntryImpl = isOwner(principal)
            ? (AclEntryImpl) entryMap.get(aclEntry.getPrincipal().getName()) : null;

        if (aclEntryImpl != null) {
            entryMap.remove(aclEntry.getPrincipal().getName());

            return true;
        }

        return false;
    }

    public Enumeration getPermissions(Principal principal) {
        // Entries are keyed by principal name.
        AclEntryImpl aclEntryImpl = (AclEntryImpl) entryMap.get(
                principal == null ? null : principal.getName());

        if (aclEntryImpl != null) {
            return aclEntryImpl.permissions();
        }

        // Returns null, not an empty enumeration, when there is no entry for the principal.
        return null;
    }

    public boolean deleteOwner(Principal caller, Principal principal)
        throws NotOwnerException, LastOwnerException {
        if (isOwner(caller)) {
            // Returns true even when the principal was not an owner, because List.remove ignores
            // an absent element.
            owners.remove(principal);

            return true;
        }

        return false;
    }
}
