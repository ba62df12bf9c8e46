/* Stand-in for java.security.acl, removed from the JDK in Java 14: the members the project calls or implements. */
package java.security.acl;

public class LastOwnerException extends Exception {
  public LastOwnerException() {
  }
}
