/*
 * Principal identified only by its name: equals compares names, toString returns the name, and
 * shared constants cover fixed identities. An optional administrator flag stays unset until
 * setSysAdmin is called.
 */
package com.obbelio.acl;

import java.security.Principal;

public class PrincipalImpl implements Principal {
    public final static Principal ANONYMOUS = new PrincipalImpl("anonymous");
    public final static Principal EMBED_MAP_ANONYMOUS_USER = new PrincipalImpl("embedded_map_anonymous_user");
    public final static Principal SYSTEM_ADMINISTRATOR = new PrincipalImpl("system_administrator");

    private String name;
    /**
     * Null means not yet decided; isSysAdmin throws NullPointerException until setSysAdmin runs.
     */
    Boolean sysAdmin;

    public PrincipalImpl(String name) {
        super();
        this.name = name;
    }

    public PrincipalImpl() {
        super();
    }

    /**
     * Returns the name for this Principal.
     *
     * @return the name for this Principal.
     */
    public String getName() {
        return name;
    }

    public boolean equals(Object object) {
        return object != null && name.equals( ((Principal) object).getName());
    }

    public String toString() {
        return name;
    }

    public boolean isSysAdmin() {
        if (sysAdmin == null) {
            throw new NullPointerException();
        } else {
            return sysAdmin.booleanValue();
        }
    }

    public void setSysAdmin(boolean b) {
        // Granting administrator rights to a principal named anonymous prints an error and ends
        // the process with status 1 instead of setting the flag.
        if (b && equals(ANONYMOUS)) {
            new AssertionError(
                "Anonymous user should never be system administrator.").
                printStackTrace();
            System.exit(1);
        }
        this.sysAdmin = new Boolean(b);
    }
}
