/*
 * Writes audit records of hotlink operations to the log4j logger named "operations", one INFO line
 * per call. The three static helpers build the same tag-wrapped string from their arguments plus
 * request details. They differ only in whether a Caller tag is included and whether the fourth
 * value is tagged Info or Error.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.log.Constants;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class HotlinkLogCommand implements Constants {
	  protected static void log(String description, String projet,String info, HttpServletRequest request) {
	    Logger log4jLogger;
	    String log;

	    // Log
	    log4jLogger = Logger.getLogger("operations");

	    // String concatenation turns a null argument or an absent header into the text null. For
	    // example, a request without a Referer header gives <Referer>null</Referer>. The request
	    // itself must not be null.
	    log =
	      "<Desc>" + description + "</Desc>" +
	      "<Project>" + projet + "</Project>" +
	      "<Info>" + info + "</Info>" +
	      "<RemoteAddress>" + request.getRemoteAddr() + "</RemoteAddress>" +
	      "<RemoteUser>" + request.getRemoteUser() + "</RemoteUser>" +
	      "<HostName>" + request.getHeader("HOST") + "</HostName>" +
	      "<Referer>" + request.getHeader("REFERER") + "</Referer>";

	    log4jLogger.info(log);
	  }


	  /**
	   * Same record as the four-argument variant, with the caller placed between the description
	   * and the project.
	   */
	  protected static void log(String caller, String description, String projet,String info, HttpServletRequest request) {
		    Logger log4jLogger;
		    String log;

		    // Log
		    log4jLogger = Logger.getLogger("operations");

		    log =
		      "<Desc>" + description + "</Desc>" +
		      "<Caller>" + caller + "</Caller>" +
		      "<Project>" + projet + "</Project>" +
		      "<Info>" + info + "</Info>" +
		      "<RemoteAddress>" + request.getRemoteAddr() + "</RemoteAddress>" +
		      "<RemoteUser>" + request.getRemoteUser() + "</RemoteUser>" +
		      "<HostName>" + request.getHeader("HOST") + "</HostName>" +
		      "<Referer>" + request.getHeader("REFERER") + "</Referer>";

		    log4jLogger.info(log);
		  }
	  
	  /**
	   * The error record is still written at INFO level, so it passes or is filtered under the
	   * same logger threshold as the other records.
	   */
	  protected static void logError(String caller, String description, String projet,String error, HttpServletRequest request) {
		    Logger log4jLogger;
		    String log;

		    // Log
		    log4jLogger = Logger.getLogger("operations");

		    log =
		      "<Desc>" + description + "</Desc>" +
		      "<Caller>" + caller + "</Caller>" +
		      "<Project>" + projet + "</Project>" +
		      "<Error>" + error + "</Error>" +
		      "<RemoteAddress>" + request.getRemoteAddr() + "</RemoteAddress>" +
		      "<RemoteUser>" + request.getRemoteUser() + "</RemoteUser>" +
		      "<HostName>" + request.getHeader("HOST") + "</HostName>" +
		      "<Referer>" + request.getHeader("REFERER") + "</Referer>";

		    log4jLogger.info(log);
		  }
	  

}
