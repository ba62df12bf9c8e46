package com.obbelio.map.security;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.servlets.Command;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Enumeration;

/**
 * Command granting permissions to a list of principals on an ACL.
 * 
 */
public class AddAccessCommand implements Command {

    /** Current primary key value used to select the ACL */
    private String keyValue = null;
    /** Name of the ACL table */
    private String tableAcl = null;
    /** Name of the primary key column */
    private String keyName = null;
    /** creator of the Permission object */
    private Principal caller = null;
    /** List of principal to which access right are granted */
    private String[] principals = null;
    /** List of permission to be granted */
    private String[] permissions = null;
    /** Set to true if the function is completed */
    private boolean isOperationCompleted = false;

    /**
     * @see com.obbelio.servlets.Command#isReadyToCallExecute()
     */
    public boolean isReadyToCallExecute() {
        // The key value, table, key name and caller are required. Principals and permissions may
        // stay null, in which case execute loads the ACL but changes nothing.
        if (keyValue != null && tableAcl != null && keyName != null
                && caller != null) {
            return true;
        }
        return false;
    }

    public void reset() {
       
    }

    /**
     * @see com.obbelio.servlets.Command#execute()
     */
    public void execute() throws Exception {
        // Make sure the command is ready
        if (!isReadyToCallExecute())
            throw new IOException("Command not ready");
        // Get the Acl object
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), tableAcl, keyName, keyValue);
        if (principals != null) {
            // The completed flag is true only if addEntry succeeds for every principal.
            // With an empty or null principal array it keeps its previous value.
            for (int n = 0; n < principals.length; n++) {
                // need to get the principal implementation.
                Principal principal = new PrincipalImpl(principals[n]);            
	            // Search for the AclEntry associated with this Principal
	            AclEntry entryNew = this.getAclEntry(principal, acl);
	            // Add the permissions to this AclEntry
	            if (permissions != null) {
	                for (int i = 0; i < permissions.length; i++) {
	                    // Permissions are added to the entry returned by getAclEntry, so when the
	                    // principal already has an entry they accumulate onto its existing
	                    // permissions.
	                    entryNew.addPermission(new PermissionImpl(permissions[i]));
	                }
	            }
	            // Add the entry to the Acl
                isOperationCompleted = acl.addEntry(caller, entryNew) && (n == 0 || isOperationCompleted);
            }
        }
    }

    /**
     * Search for the AclEntry for the principal in the acl list.
     * 
     * @param principal
     * @param acl
     * @return the AclEntry found or a new one if none was found.
     */
    private AclEntry getAclEntry(Principal principal, Acl acl) {
        // Returning the existing entry lets new permissions merge with old ones. Matching relies
        // on equals between the stored principal and a PrincipalImpl built from the name.
        Enumeration en = acl.entries();
        while (en.hasMoreElements()) {
            AclEntry aclEntry = (AclEntry) en.nextElement();
            Principal tempPrincipal = aclEntry.getPrincipal();
            if (tempPrincipal.equals(principal)) {
                return aclEntry;
            }
        }
        // The new entry is not yet part of the ACL; execute adds it through addEntry.
        AclEntry aclEntry = new AclEntryImpl();
        aclEntry.setPrincipal(principal);
        return aclEntry;
    }

    /**
     * Set the Value of the primary key column used to get the ACL object from
     * the database
     * 
     * 
     * @param ae
     *            Some primary key value
     */
    public void setKeyValue(String ae) {
        keyValue = ae;
    }

    /**
     * Set the name of the ACL object table
     * 
     * 
     * @param tn
     *            table name
     */
    public void setTableAcl(String tn) {
        tableAcl = tn;
    }

    /**
     * Set the name of the primary key column to be used to get the ACL object.
     * 
     * 
     * @param pk
     *            Primary key name
     */
    public void setKeyName(String pk) {
        keyName = pk;
    }

    /**
     * Set the creator of this current Permission
     * 
     * 
     * @param caller
     *            the User having logon
     */
    public void setCaller(Principal caller) {
        this.caller = caller;
    }

    /**
     * Set the list of principals (users and groups) to which access rights are
     * granted.
     * 
     * 
     * @param cp
     */
    public void setPrincipals(String[] cp) {
        principals = cp;
    }

    /**
     * Set the list of permissions to be granted.
     * 
     * 
     * @param p
     */
    public void setPermissions(String[] p) {
        permissions = p;
    }

    /**
     * Returns true after the command was successfully executed.
     * 
     * 
     * @return true if operation completed.
     */
    public boolean isOpertionCompleted() {
        // reset does not clear this flag, so a command reused after a successful run keeps
        // reporting the earlier result.
        return isOperationCompleted;
    }
}
