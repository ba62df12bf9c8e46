/*
 * Checked exception holding only an optional message passed up to Exception.
 */
package com.obbelio.map.system.maintenance;

public class IncompleteUpdateFileException extends Exception
{
	public IncompleteUpdateFileException(){}
	public IncompleteUpdateFileException(String msg) {
		super(msg);
	}
}
