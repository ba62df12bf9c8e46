/*
 * Resets the session state kept under one named attribute and redirects onward. It keeps only root
 * and folder, taken from the request or from the Properties already stored under attributeName. It
 * clears the cached dbTableNameList and stores a fresh Properties holding just those two keys. The
 * redirect target depends on noBack, and root and folder are added as query parameters when both
 * are known.
 */
package com.obbelio.map.geobase;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RemoveSessionPropertiesAction extends Action  {

	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		String attributeName = request.getParameter("attributeName");
		HttpSession session = request.getSession();
		
		// The old Properties are read before they are removed, so request parameters win and
		// stored values only fill the gaps.
		Properties prop = (attributeName != null) ? (Properties)session.getAttribute(attributeName) : null;
		String root = (request.getParameter("root")!=null) ? request.getParameter("root") : (prop != null ? prop.getProperty("root") : null);
		String folder = (request.getParameter("folder")!=null) ? request.getParameter("folder") : (prop != null ? prop.getProperty("folder") : null);
		
		if ( session.getAttribute("dbTableNameList")!=null ) { 
			session.removeAttribute("dbTableNameList");
		}

		if ( session.getAttribute(attributeName)!=null ) { 
			session.removeAttribute(attributeName);
		}

		// Any other keys the old Properties held are dropped here.
		prop = new Properties();
		if (root != null) {
			prop.put("root", root);
		}
		if (folder != null) {
			prop.put("folder", folder);
		}

		session.setAttribute(attributeName, prop);

		String path = "";
		if ( "true".equalsIgnoreCase(request.getParameter("noBack")) ) {
			path = mapping.findForward("/map.geobase.RemoveSessionProperties.toConnectionService").getPath();
		}
		else {
			path = mapping.findForward("/map.geobase.RemoveSessionProperties.toShowFolderService").getPath();
		}
		// UTF-8 URL encoding turns a space into '+', so root "my maps" becomes "?root=my+maps".
		if ( (root != null) && (folder != null)) {
			path += "?root=" + URLEncoder.encode(root, "utf-8");
			path += "&folder=" + URLEncoder.encode(folder, "utf-8");
		}
		
		// Passing true makes Struts redirect the client, so the query string arrives as fresh
		// request parameters.
		return new ActionForward(path, true);

	}
}
