/*
 * Unchecked exception type with a no-argument constructor and a message constructor.
 */
package com.obbelio.map.security;

public class LastOwnerException extends RuntimeException
{
  public LastOwnerException(){}
  public LastOwnerException(String aMessage){ super(aMessage); }
}
