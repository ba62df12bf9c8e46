/*
 * Opens a table file named by the "params" request parameter, resolved relative to the application
 * root. It wraps the table in a TableMetadataContainer stored in the session under a random key
 * and forwards to "default" with that key as a request attribute. Paths containing a ".." segment
 * are rejected before any file access. Every failure is logged and rethrown as a ServletException.
 */
package com.obbelio.map.edit.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.metadata.struts.TableMetadataContainer;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.Table;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TableMetadataAction extends Action{
	
	private static Log log = LogFactory.getLog(TableMetadataAction.class);

	/**
	 * A single factory, built with a null argument, serves every request handled by this action
	 * instance.
	 */
	private ServerTableFactory serverTableFactory = new ServerTableFactory(null);


	public ActionForward execute(
			ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws ServletException {

		try {
			String params = request.getParameter("params");
			// A null params passes this check, since hasParentSegment returns false for null, and
			// goes on to path resolution.
			if (hasParentSegment(params)) {
				throw new IllegalArgumentException("Invalid table path: " + params);
			}
			File file = new File(RootReference.getAbsolutePathFromRootDependantPath(params));
			Table table = serverTableFactory.readTable(file);
			// A random UUID gives each request its own session key, so opening several tables in
			// one session keeps separate containers.
			String r = java.util.UUID.randomUUID().toString();
			request.setAttribute("metadataKey", 
					"MetadataContainer_" + r);
			request.getSession().setAttribute(
					"MetadataContainer_" + r, 
					new TableMetadataContainer((PersistentTable)table));
			return mapping.findForward("default");
		}
		catch (Throwable e) {
			log.error("", e);
			throw new ServletException(e);
		}
	}

	/**
	 * Splits on both forward and back slashes and trims each segment, so "a/ .. /b" and "a\..\b"
	 * both match, while "..a" does not.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return true;
			}
		}
		return false;
	}

}
