package com.obbelio.acl;

import java.security.acl.Permission;

/**
 * A permission known by its name ("owner", "use", "view", ...). Identity is the name alone: two
 * instances with the same name are equal, and toString gives the name that is stored.
 */
public class PermissionImpl implements Permission {
    private String name;

    public PermissionImpl(String name) {
        this.name = name;
    }

    public boolean equals(Object another) {
        return (another instanceof Permission) && name.equals(another.toString());
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
