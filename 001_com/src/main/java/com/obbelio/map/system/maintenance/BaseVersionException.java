/*
 * Checked exception that only carries an optional message, adding no state.
 */
package com.obbelio.map.system.maintenance;

public class BaseVersionException extends Exception
{
	public BaseVersionException(){}
    public BaseVersionException(String msg)
    {
      super(msg);
    }
}
