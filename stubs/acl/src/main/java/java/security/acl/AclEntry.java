/* Stand-in for java.security.acl, removed from the JDK in Java 14: the members the project calls or implements. */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface AclEntry extends Cloneable {
  boolean setPrincipal(Principal user);

  Principal getPrincipal();

  void setNegativePermissions();

  boolean isNegative();

  boolean addPermission(Permission permission);

  boolean removePermission(Permission permission);

  boolean checkPermission(Permission permission);

  Enumeration<Permission> permissions();

  String toString();

  Object clone();
}
