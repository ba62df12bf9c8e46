/*
 * Decides where to send the user to display a file selection. It fetches the session's NodeHandler
 * by handlerId and calls getNodeList, so that any failure building the node list is captured as a
 * message. It then redirects to the handler's page, with that message appended as an error
 * parameter. When the handler or its page is missing, the mapping's "default" forward is used
 * instead. The two patterns follow the same quoted-name syntax that the submit action accepts.
 */
package com.obbelio.servlets.ui.fd.struts;

import com.obbelio.servlets.ui.fd.Constants;
import com.obbelio.servlets.ui.fd.NodeHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class Render extends Action implements Constants {

	/**
	 * Accepts one bare name, or two or more double-quoted names separated by whitespace. A name
	 * starts and ends with a letter, symbol, digit or punctuation character other than " : * ? < >
	 * \ / |, and may hold whitespace inside. Here the trailing character of a bare name is
	 * required, so a bare name needs at least two characters: "ab" matches, "a" does not.
	 */
	Pattern matcher = Pattern.compile(
	"" +
	"# case only one file name                                       \n" +
	" (?:                                                            \n" +
	"  ^                                                             \n" +
	"  (    #file name                                               \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+
	"   (?:                                                          \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
	"  (?:                                                           \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
	"      )                                                         \n" +
	" \\z)                                                           \n" +
	"|                                                               \n" +
	"# case multiple file name                                       \n" +
	" # first file name                                              \n" +
	" (?: ^\")                                                       \n" +
	"  (    #file name                                               \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+
	"   (?:                                                          \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
	"  (?:                                                           \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
	"      )                                                         \n" +
	"(?: \")                                                         \n" +
	" # others files names                                           \n" +
	" (?:                                                            \n" +
	"  (?: \\s+)                                                     \n" +
	"  (?: \")                                                       \n" +
	"  (    #file name                                               \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+
	"   (?:                                                          \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
	"  (?:                                                           \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
	"      )                                                         \n" +
	"  (?: \")                                                       \n" +
	" )+\\z                                                          \n" +
	"" +
	"",
	Pattern.COMMENTS);

	/**
	 * Extracts each name. A bare name is taken whole between ^ and \z. Quoted names are found by
	 * requiring a quote just before and just after, so the quotes are not part of the match. A
	 * one-character bare name matches neither branch, so it is never found.
	 */
	Pattern finder = Pattern.compile(
	"" +
	"^                                                               \n" +
	"  (    #file name                                               \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+
	"   (?:                                                          \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
	"  (?:                                                           \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
	"      )                                                         \n" +
	"\\z                                                             \n" +
	"                                                                \n"+
	"| # multiple file case                                          \n"+
	"(?<= \")                                                        \n"+
	"  (    #file name                                               \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+
	"   (?:                                                          \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
	"  (?:                                                           \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
	"      )                                                         \n" +
	"(?= \")                                                         \n" +
	"                                                                \n" +
	"" +
	"",
	Pattern.COMMENTS);

	public ActionForward execute (
		ActionMapping	actionMapping,
		ActionForm		actionForm,
		HttpServletRequest request,
		HttpServletResponse response
	) throws IOException, ServletException {

		HttpSession session = request.getSession();
		String handlerId = request.getParameter( "handlerId" );
		NodeHandler handler =
		(NodeHandler) session.getAttribute( handlerId );
		// Without a handler there is no page to return to, so the configured default forward is
		// used.
		if ( handler == null ) {
			return actionMapping.findForward( "default" );
		}
		String error = null;
		try {
			// The returned list is not used; the call is made so that a failure surfaces here as
			// an error message.
			handler.getNodeList();
		}
		catch ( SecurityException e ) {
			// A SecurityException is handled exactly like any other exception: only its message is
			// kept.
			error = e.getMessage();
		}
		catch ( Exception e ) {
			error = e.getMessage();
		}
		// A null page also falls back to the default forward, and any error message captured above
		// is then dropped.
		String uri = handler.getPage();
		if ( uri == null ) {
			return actionMapping.findForward( "default" );
		}
		else {
			// An exception without a message leaves error null, so nothing is appended to the
			// page.
			if ( error != null ) {
				// Uses & when the page already has a query string; for example, /p.jsp?x=1 becomes
				// /p.jsp?x=1&error=msg.
				if ( uri.indexOf( '?' ) == -1 ) {
					uri += '?';
				}
				else {
					uri += '&';
				}
				uri += "error";
				uri += '=';
				uri += URLEncoder.encode( error, "UTF-8" );
			}
			// Redirects the browser, with the path resolved against the web application root.
			ActionForward action = new ActionForward( uri, true );
			action.setContextRelative( true );
			return action;
		}
	}
}
