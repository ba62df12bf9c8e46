package com.obbelio.locate;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 *  a send command writes the located results to the response.
 */
public interface SendCommand {
	/**
	 * 
	 * @param results
	 * @param response
	 */
	public void process (Document results, HttpServletResponse response );
}
