/*
 * Unchecked exception that carries the name of the required request parameter that resolved to
 * null.
 */
package com.obbelio.requestHelpers;

public class MissingParameterException extends RuntimeException {
	private String name;
	MissingParameterException(String name) {
		this.name = name;
	}
	
	public String getParameter() {
		return name;
	}
}
