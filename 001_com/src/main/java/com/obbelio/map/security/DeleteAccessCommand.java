package com.obbelio.map.security;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.servlets.Command;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * Command removing the entries of a list of principals from an ACL.
 * 
 */
public class DeleteAccessCommand implements Command {

    /** Current primary key value used to select the ACL */
    private String keyValue = null;
    /** Name of the ACL table */
    private String tableAcl = null;
    /** Name of the primary key column */
    private String keyName = null;
    /** Principal performing the removal */
    private Principal caller = null;

    /** List of principal to be removed */
    private String[] principals = null;

    /**
     * @see com.obbelio.servlets.Command#isReadyToCallExecute()
     */
    public boolean isReadyToCallExecute() {
        // Unlike the add command, principals are required here too.
        if (keyValue != null && tableAcl != null && keyName != null
                && caller != null && principals != null) {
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
        if (!isReadyToCallExecute())
            throw new IOException("Command not ready");

        // Move the caller to the end so its own entry is removed last
        Arrays.sort(principals, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1.equals(o2))
                    return 0;
                if (o1.equals(caller.getName()))
                    return 1;
                if (o2.equals(caller.getName()))
                    return -1;
                else
                    return 0;
            }

            // This is the comparator's own equality; the sort never calls it.
            public boolean equals(Object obj) {
                return true;
            }
        });

        // Get the Acl object
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), tableAcl, keyName, keyValue);
        for (int i = 0; i < principals.length; i++) {
            // A fresh enumeration is taken for each name because entries may have been removed
            // since the last one. Names are matched by getName, not by Principal equality.
            Enumeration en = acl.entries();
            while (en.hasMoreElements()) {
                AclEntry entry = (AclEntry) en.nextElement();
                Principal element = entry.getPrincipal();
                if (element.getName().equals(principals[i])) {
                    // Only the first entry with that name is removed. The result is ignored, and
                    // names with no entry are passed over silently.
                    acl.removeEntry(caller, entry);
                    break;
                }
            }
        }
    }

    /**
     * Set the caller of this current Permission
     * 
     * 
     * @param caller
     *            the current User having logon
     */
    public void setCaller(Principal caller) {
        this.caller = caller;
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
     * Set the list of principals (users and groups) to be removed.
     * 
     * 
     * @param cp
     *            current Principals
     */
    public void setPrincipals(String[] cp) {
        principals = cp;
    }

    /**
     * Set the name of the ACL object table
     * 
     * 
     * @param tn
     *            table name
     */
    public void setTableAcl(String tn) {
        this.tableAcl = tn;
    }

}
