/*
 * Builds a WorkspaceMetadataContainer for the workspace named by the workspaceKey parameter. It
 * stores the container in the session under "MetadataContainer_" plus a random UUID and forwards
 * to "default" with that key in the request so the page can find it. Any failure is logged and
 * rethrown as a ServletException.
 */
package com.obbelio.map.edit.struts;

import com.obbelio.map.metadata.struts.MetadataContainer;
import com.obbelio.map.metadata.struts.WorkspaceMetadataContainer;
import com.obbelio.map.om.ServerWorkspaceFactory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorkspaceMetadataAction extends Action{
	
	private static Log log = LogFactory.getLog(WorkspaceMetadataAction.class);

	public ActionForward execute(
			ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws ServletException {

		try {
			// The workspace is obtained with create rather than get, using the raw parameter
			// value.
			MetadataContainer metadataContainer = 
				new WorkspaceMetadataContainer(
						ServerWorkspaceFactory.create(request.getParameter("workspaceKey")));
			// A fresh key per request keeps repeated opens within one session from overwriting
			// each other's containers.
			String r = java.util.UUID.randomUUID().toString();
			String metadataKey = "MetadataContainer_" + r;
			log.info("metadataKey=" + metadataKey);
			request.setAttribute("metadataKey", metadataKey);
			log.info(" metadataContainer=" + metadataContainer);
			// The request attribute carries only the key. The container itself lives in the
			// session, so it outlasts this request.
			request.getSession().setAttribute(metadataKey, metadataContainer);
			return mapping.findForward("default");			
		}
		catch (Throwable e) {
			log.error("", e);
			throw new ServletException(e);
		}
	}

}
