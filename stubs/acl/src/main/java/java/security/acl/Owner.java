/* Stand-in for java.security.acl, removed from the JDK in Java 14: the members the project calls or implements. */
package java.security.acl;

import java.security.Principal;

public interface Owner {
  boolean addOwner(Principal caller, Principal owner) throws NotOwnerException;

  boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException;

  boolean isOwner(Principal owner);
}
