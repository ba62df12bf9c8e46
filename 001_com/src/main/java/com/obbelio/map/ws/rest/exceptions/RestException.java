/*
 * A checked exception that carries a Config key; getMessage resolves the text for that key on
 * every call.
 */
package com.obbelio.map.ws.rest.exceptions;

import com.obbelio.map.ws.rest.Config;

public class RestException extends Exception {

	private String errCode;

	public RestException(String errCode) {
		this.errCode = errCode;
	}

	String getErrorCode() {
		return errCode;
	}

	@Override
	public String getMessage() {
		return Config.get().getString(errCode);
	}

}
