/*
 * Checked exception with no state of its own, and each of its four constructors forwards its
 * arguments to the matching Exception constructor.
 */
package com.obbelio.exception;

public class CommandNotReadyException extends Exception {

	public CommandNotReadyException() {
		super();
	}

	public CommandNotReadyException(String message) {
		super(message);
	}

	public CommandNotReadyException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandNotReadyException(Throwable cause) {
		super(cause);
	}
}
