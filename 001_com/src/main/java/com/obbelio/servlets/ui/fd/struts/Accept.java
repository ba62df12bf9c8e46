/*
 * Handles the submission of a file selection. It looks up the NodeHandler stored in the session
 * under the handlerId request parameter, parses the "nodes" parameter into a list of names, and
 * hands them to the handler. The handler is marked approved only if the access check passes.
 * Parsing first validates the whole string with one pattern, then pulls out each name with a
 * second. Every path except an unknown handler ends in a redirect built by getForward: to the exit
 * page on success, or back to the handler's page with an error message on failure.
 */
package com.obbelio.servlets.ui.fd.struts;

import com.obbelio.servlets.ui.fd.Constants;
import com.obbelio.servlets.ui.fd.NodeHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class Accept extends Action implements Constants {

	/**
	 * After trimming, accepts either one bare name, or two or more double-quoted names separated
	 * by whitespace. A name starts and ends with a letter, symbol, digit or punctuation character
	 * other than " : * ? < > \ / |, and may hold whitespace inside. A single bare name may be one
	 * character long. One name wrapped in quotes matches neither branch: the bare branch forbids a
	 * leading quote, and the quoted branch needs at least two names.
	 */
	Pattern matcher = Pattern.compile(
	"" +
	"# case only one file name                                       \n" +
	" (?:                                                            \n" +
	"  ^                                                             \n" +
	"  (    #file name                                               \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+
	"   (?: (?:                                                      \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
	"  (?:                                                           \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  ) )?                                                          \n"+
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
	 * Extracts names from input that matcher has already accepted. The first branch returns a
	 * whole bare name; the second finds each run between a pair of quotes, leaving the quotes out.
	 * For "a b.txt" "c.txt" it yields a b.txt and c.txt. The space between the quoted names never
	 * starts a match, because a name cannot begin with whitespace.
	 */
	Pattern finder = Pattern.compile(
	"" +
	"^                                                               \n" +
	"  (    #file name                                               \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+
	"   (?: (?:                                                      \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
	"  (?:                                                           \n" +
	"(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  ) )?                                                          \n"+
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
		// A missing parameter and an unknown id both end as 400 Bad Request, with no forward
		// returned.
		NodeHandler handler = handlerId == null ? null :
		(NodeHandler) session.getAttribute( handlerId );
		if ( handler == null ) {
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return null;
		}
		// Approval is cleared first, so the handler is approved only if this request gets through
		// the check below.
		handler.setApproved( false );
		handler.getNodeList();
		String params = null;

		try {
			String value = request.getParameter( "nodes" );

			// Without a nodes parameter nothing is selected and the handler stays unapproved, yet
			// the request still redirects to the exit page with no error.
			if ( value != null ) {
				// An empty nodes value selects nothing instead of failing the pattern check.
				Collection c = Collections.EMPTY_LIST;
				if ( value != null && value.length() > 0 ) {
					c = parseValue( value );
				}
				handler.setSelectedFiles( c );
				handler.checkAccess();

				// Reached only if parseValue, setSelectedFiles and checkAccess all returned
				// without throwing.
				handler.setApproved( true );
			}
		}
		catch ( Exception e ) {
			// Any exception, including the illegal-characters one from parseValue, sends the user
			// back with its message as the error parameter.
			return getForward( handlerId, handler, e );
		}
		return getForward( handlerId, handler, null );
	}

	/**
	 * Wraps URLEncoder's checked exception so callers need not declare it; the platform always
	 * supports UTF-8.
	 */
	String encode( String param ) {
		try {
			return URLEncoder.encode( param, "UTF-8" );
		}
		catch ( Exception e ) {
			throw new RuntimeException( e );
		}
	}


	/**
	 * With no exception the target is /ui/fd/Exit.jsp. With one, it is the handler's page, or
	 * /ui/fd/do/render if that is null. For page /p.jsp?x=1, id h1 and message m, the result is
	 * /p.jsp?x=1&handlerId=h1&error=m.
	 */
	ActionForward getForward( String handlerId, NodeHandler handler, Exception e ) {
		String s;
		if ( e != null ) {
			s = handler.getPage();
			if ( s == null ) {
				s = "/ui/fd/do/render";
			}
		}
		else {
			s = "/ui/fd/Exit.jsp";
		}
		// Uses & when the path already carries a query string, so existing parameters are kept.
		if ( s.indexOf( '?' ) == -1 ) {
			s += '?';
		}
		else {
			s += '&';
		}
		s += "handlerId";
		s += '=';
		s += encode( handlerId );

		if ( e != null ) {
			s += '&';
			s += "error";
			s += '=';
			s += encode( e.getMessage() );
		}

		// true makes Struts send a client redirect; context-relative means the path is resolved
		// against the web application root.
		ActionForward actionForward = new ActionForward( s, true );
		actionForward.setContextRelative( true );
		return actionForward;
	}

	/**
	 * Returns the names in input order. finder is run only after matcher has accepted the entire
	 * trimmed value.
	 */
	Collection parseValue( String value ) throws Exception {
		Collection c = new LinkedList();
		Matcher m = matcher.matcher( value.trim() );
		if ( m.matches() ) {
			m = finder.matcher( value.trim() );
			while ( m.find() ) {
				c.add( m.group() );
			}
			return c;
		}
		// This message text becomes the error parameter of the redirect built in execute.
		throw new Exception( "error.illegal_characters" );
	}

}
