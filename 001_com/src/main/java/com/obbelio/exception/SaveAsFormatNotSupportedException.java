/*
 * Checked exception with no fields or logic, and each of its four constructors hands message and
 * cause straight to the matching Exception constructor.
 */
package com.obbelio.exception;

public class SaveAsFormatNotSupportedException extends Exception {

	public SaveAsFormatNotSupportedException() {
		super();
	}

	public SaveAsFormatNotSupportedException(String message) {
		super(message);
	}

	public SaveAsFormatNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public SaveAsFormatNotSupportedException(Throwable cause) {
		super(cause);
	}

}
