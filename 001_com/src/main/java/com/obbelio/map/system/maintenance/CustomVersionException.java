/*
 * Checked exception with an optional message and no state of its own.
 */
package com.obbelio.map.system.maintenance;

public class CustomVersionException extends Exception
{
    public CustomVersionException(){}
    public CustomVersionException(String msg) {
        super(msg);
    }
}
