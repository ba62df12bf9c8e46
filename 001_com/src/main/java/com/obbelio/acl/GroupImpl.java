/*
 * Named group of principals held in a list without duplicates. Membership is a direct list check
 * with no expansion of nested groups, and members() enumerates a copy.
 */
package com.obbelio.acl;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class GroupImpl implements Group {
    private List members;
    private String name;

    public GroupImpl(String name) {
        super();
        this.name = name;
        members = new LinkedList();
    }

    public Enumeration members() {
        // The snapshot keeps later changes out of the returned enumeration.
        Vector v = new Vector(members);

        return v.elements();
    }

    public boolean removeMember(Principal principal) {
        boolean result = false;

        if (members.contains(principal)) {
            members.remove(principal);
            result = true;
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public boolean addMember(Principal principal) {
        // Duplicates are refused and reported as false, so the list acts as a set under the
        // members' equals.
        if (!members.contains(principal)) {
            members.add(principal);

            return true;
        }

        return false;
    }

    public boolean isMember(Principal principal) {
        boolean result = false;

        if (members.contains(principal)) {
            result = true;
        }

        return result;
    }
}
