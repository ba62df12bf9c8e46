/*
 * Plain checked exception; the one-argument constructor passes its message up to Exception.
 */
package com.obbelio.map.system.maintenance;

public class FileCantWriteException extends Exception
{
    public FileCantWriteException(){}
    public FileCantWriteException(String msg)
    {
       super(msg);
    }
}
