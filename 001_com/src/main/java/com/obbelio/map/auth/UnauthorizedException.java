/*
 * Checked exception type that adds no state beyond the message constructors.
 */
package com.obbelio.map.auth;

public class UnauthorizedException extends Exception {

	public UnauthorizedException() {
		super();
	}

	public UnauthorizedException(java.lang.String msg) {
		super(msg);
	}

}
