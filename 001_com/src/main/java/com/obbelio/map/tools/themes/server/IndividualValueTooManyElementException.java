package com.obbelio.map.tools.themes.server;

/**
 * IndividualValueTooManyElementException class extends Exception. Thrown when an IndividualValue theme
 * would have too many elements.
 */
public class IndividualValueTooManyElementException extends Exception
{
	/**
	 * Thrown by CreateIndividualValueCommand when distinct values exceed its limit.
	 */
	public IndividualValueTooManyElementException(String message) 
	{
		super(message);
	}
}
