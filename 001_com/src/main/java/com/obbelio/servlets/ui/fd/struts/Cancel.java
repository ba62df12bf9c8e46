/*
 * Cancels a file selection. It marks the session's NodeHandler for the given handlerId as
 * cancelled, if one exists, and redirects to the exit page carrying that handlerId.
 */
package com.obbelio.servlets.ui.fd.struts;

import com.obbelio.servlets.ui.fd.Constants;
import com.obbelio.servlets.ui.fd.NodeHandler;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class Cancel extends Action implements Constants {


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
		String params = null;
		// An unknown handlerId is not treated as an error here; the request still redirects to the
		// exit page.
		if ( handler != null ) {
			handler.setCancelled( true );
		}

		return getForward( handlerId, handler );
	}

	String encode( String param ) {
		try {
			return URLEncoder.encode( param, "UTF-8" );
		}
		catch ( Exception e ) {
			throw new RuntimeException( e );
		}
	}


	ActionForward getForward( String handlerId, NodeHandler handler ) {
		String s;
		// The path is fixed and has no query, so the result is always /ui/fd/Exit.jsp?handlerId=
		// followed by the UTF-8 URL-encoded id, sent as a context-relative redirect.
		s = "/ui/fd/Exit.jsp";
		if ( s.indexOf( '?' ) == -1 ) {
			s += '?';
		}
		else {
			s += '&';
		}
		s += "handlerId";
		s += '=';
		s += encode( handlerId );
		ActionForward actionForward = new ActionForward( s, true );
		actionForward.setContextRelative( true );
		return actionForward;
	}

}
