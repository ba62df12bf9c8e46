/*
 * Checked exception that carries only a message, handed to Exception.
 */
package com.obbelio.map.tools.themes.server;

public class RangeValueException extends Exception{
	
	public RangeValueException(String message){
		super(message);
	}//RangeValueException

}//RangeValueException
