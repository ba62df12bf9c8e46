package com.obbelio.map.ws.rest.exceptions;

import com.obbelio.map.ws.rest.Config;
import com.obbelio.requestHelpers.MissingParameterException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Singleton that turns exceptions into error responses. Every overload goes through sendError, so
 * all of them answer with HTTP 500.
 */
public class ErrorManager {

	private static ErrorManager instance = new ErrorManager();

	public static ErrorManager get() {
		return instance;
	}

	private ErrorManager() {
	}

	public void print(HttpServletResponse resp, RestException re) {
		sendError(resp, re.getMessage());
	}

	public void print(HttpServletResponse resp, MissingParameterException mpe) {
		sendError(
				resp,
				String.format(Config.get().getString(ERR_MISSINGPARAM),
						mpe.getParameter()));
	}

	/**
	 * The generic message is formatted with the method at the top of the stack trace (or the
	 * exception class when the stack trace is empty) first, then the exception message.
	 */
	public void print(HttpServletResponse resp, Exception e) {
		StackTraceElement[] trace = e.getStackTrace();
		sendError(resp, String.format(Config.get().getString(ERR_GENERIC),
				trace.length > 0 ? trace[0].getMethodName() : e.getClass().getName(),
				e.getMessage()));
	}

	private void sendError(HttpServletResponse resp, String message) {
		try {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public static final String ERR_MISSINGPARAM = "error.missingParameter";
	public static final String ERR_GENERIC = "error.generic";

}
