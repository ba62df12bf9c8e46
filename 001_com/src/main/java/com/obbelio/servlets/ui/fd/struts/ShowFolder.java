/*
 * Changes which folder is shown for a selection. While holding a lock on the session's
 * NodeHandler, it picks a new NodeList from the request and stores it with setNodeList. It then
 * redirects to the "render" forward with the handlerId and any security error. The parameters are
 * tried in the order parentIndex, rel, pathname; with none of them, the current list's parent is
 * used.
 */
package com.obbelio.servlets.ui.fd.struts;

import com.obbelio.servlets.ui.fd.Constants;
import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeFactory;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowFolder extends Action implements Constants {

	private static final Log log = LogFactory.getLog( ShowFolder.class );

	public ActionForward execute (
		ActionMapping	actionMapping,
		ActionForm		actionForm,
		HttpServletRequest request,
		HttpServletResponse response
	) throws IOException, ServletException {

		HttpSession session = request.getSession();
		String handlerId = request.getParameter( "handlerId" );
		NodeHandler handler = (NodeHandler) session.getAttribute( handlerId );
		String error = null;

		try {
			// Locking on the handler keeps two requests in one session from interleaving the read
			// of the current list with its replacement.
			synchronized( handler ) {
				NodeList oldParent = handler.getNodeList();
				NodeList newParent = null;
				String rel = request.getParameter( "rel" );
				String pathname = request.getParameter( "pathname" );
				String parentIndexValue = request.getParameter( "parentIndex" );

				if ( parentIndexValue != null ) {
					int parentIndex = -1;
					try {
						parentIndex = Integer.parseInt( parentIndexValue );
						// A non-numeric parentIndex leaves the value at -1, so getParent asks for
						// element -2 and throws. The outer catch logs it, and the node list stays
						// as it was.
						parentIndexValue = null;
					}
					catch ( Exception e ) {
						log.error( e );
					}
					newParent = getParent( oldParent, parentIndex );
				}
				else if ( rel != null ) {
					Node child = oldParent.getChild( rel );
					newParent = (NodeList) child;
				}
				else if ( pathname != null ) {
					NodeFactory factory = handler.getNodeFactory();
					newParent = (NodeList) factory.createNode( pathname );
				}
				else {
					newParent = oldParent.getParent();
				}
				handler.setNodeList( newParent );
			}
		}
		catch ( SecurityException e ) {
			error = e.getMessage();
		}
		catch ( Exception e ) {
			// Errors other than SecurityException are only logged, and the redirect then carries
			// no error.
			log.error( e );
		}
		ActionForward render = actionMapping.findForward( "render" );
		String path = render.getPath();
		return new ActionForward(
			path +
			"?" +
			"handlerId" + "=" + handlerId +
			( error != null ? "&error=" + URLEncoder.encode( error, "UTF-8" ) : "" ),
			true
		);
	}
	/**
	 * Builds the chain from the top node down to oldParent and returns the entry at the 1-based
	 * parentIndex. The walk stops at a node whose getParent returns itself. For C under B under
	 * top A, the list is [A, B, C], so parentIndex 1 gives A and 3 gives C.
	 */
	NodeList getParent( NodeList oldParent, int parentIndex ) {
		List l = new LinkedList();
		NodeList n = oldParent;
		do {
			l.add( 0, n );
		} while ( ( n = n.getParent() ) != n.getParent() );
		l.add( 0, n );
		return (NodeList) l.get( parentIndex - 1 );
	}
}
