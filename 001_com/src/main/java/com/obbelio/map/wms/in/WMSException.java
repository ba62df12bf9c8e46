package com.obbelio.map.wms.in;

public class WMSException extends Exception {

	/**
	 * Creates an exception with the given message.
	 * @param msg
	 */
	public WMSException(String msg) {
		super(msg);
	}

}
