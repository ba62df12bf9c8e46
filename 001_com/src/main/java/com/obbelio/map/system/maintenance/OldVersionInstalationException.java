/*
 * Checked exception with optional message; both constructors just defer to Exception's own.
 */
package com.obbelio.map.system.maintenance;

public class OldVersionInstalationException extends Exception
{
    public OldVersionInstalationException(){}
   public OldVersionInstalationException(String msg)
   {
      super(msg);
   }


}
