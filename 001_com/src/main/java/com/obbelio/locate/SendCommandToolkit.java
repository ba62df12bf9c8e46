package com.obbelio.locate;

import java.util.HashMap;
import java.util.Map;

/**
 *  Toolkit that manage instance of query sender. a sender is a class that sends by
 * different means the query to it's destination.
 */
public class SendCommandToolkit {
	
	private static final String MSG_CMD_NOT_FOUND = "Send command not found";
	
	public static final String FORMAT_XML = "text/xml";
	public static final String FORMAT_HTML = "text/html";
	public static final String FORMAT_TEXT = "text/plain";
	
	/**
	 * Filled lazily and holds only FORMAT_XML, so any other format ends in the
	 * NullPointerException below.
	 */
	private static Map sendCmds = new HashMap();
	
	public static SendCommand getInstance(String mimeType, Profile profile){
		// A null or non-accepted type falls back to the profile default.
		if (!profile.getAcceptedFormats ().contains(mimeType)){
			mimeType = profile.getDefaultFormat();
		}
		SendCommand cmd;
		synchronized (SendCommandToolkit.class) {
			if (sendCmds.isEmpty()){
				sendCmds.put(FORMAT_XML, new SendXMLCommand());
			}
			cmd = (SendCommand) sendCmds.get(mimeType);
		}
		if (cmd == null){
			throw new NullPointerException(MSG_CMD_NOT_FOUND);
		}
		return cmd;
		
	}	
	
	

}
