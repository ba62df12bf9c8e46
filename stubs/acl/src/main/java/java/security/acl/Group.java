/* Stand-in for java.security.acl, removed from the JDK in Java 14: the members the project calls or implements. */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
  boolean addMember(Principal user);

  boolean removeMember(Principal user);

  boolean isMember(Principal member);

  Enumeration<? extends Principal> members();
}
