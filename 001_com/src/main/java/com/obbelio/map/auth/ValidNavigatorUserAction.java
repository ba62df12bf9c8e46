/*
 * Decides whether the session may open the workspace of the MapWrapper stored in it. Access is
 * allowed when the embed-map anonymous principal or the session principal has VIEW in that
 * workspace's ACL; otherwise the "error" forward gets "?errorCode=cantSeeProject" appended.
 */
package com.obbelio.map.auth;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ValidNavigatorUserAction extends Action {
			
	public ActionForward execute(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ServletException {

		
		/* project specific code */
		String errorCode = req.getParameter("errorCode");
		MapWrapper mapWrapper = (MapWrapper) req.getSession().getAttribute("com.obbelio.map.auth.mapWrapper");
		// Without a wrapper there is no workspace to check, so the error forward is used as
		// configured.
		if (mapWrapper == null)
			return mapping.findForward("error");
		Workspace workspace  = mapWrapper.getWorkspace();    	
		
		String workspaceKey = workspace.getKey();
		Principal principal = (Principal) req.getSession().getAttribute("user.principal");
		Principal anonymousPrincipal = PrincipalImpl.EMBED_MAP_ANONYMOUS_USER;
		  		
		// The ACL is looked up by the decoded key, the form Project.checkPermission also takes.
		Acl acl = AclFactory.get(StatsDataSource.getDataSource(), 
				"pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspaceKey));
		ActionForward actionForward = null;
		String path = null;
		if (!acl.checkPermission(anonymousPrincipal, Permissions.VIEW) && 
				!acl.checkPermission(principal, Permissions.VIEW)){
			actionForward = mapping.findForward("error");
			path = actionForward.getPath();
			path += "?errorCode=cantSeeProject";
		}else{
			/**
			 * if the user in the session cannot view the project, replace the session 
			 * principal with the anonymous one to avoid seeing unauthorized data
			 */
			if (!acl.checkPermission(principal, Permissions.VIEW))
				req.getSession().setAttribute("user.principal", anonymousPrincipal);		
			// The wrapper is removed only when access is allowed, so a denied request leaves it in
			// the session.
			req.getSession().removeAttribute("com.obbelio.map.auth.mapWrapper");	
			actionForward = mapping.findForward("default");
			path = actionForward.getPath();
		}
			
		res.setHeader("Connection", "close");
		
		// A new forward is built because the path may carry the error code; it keeps the
		// configured forward's redirect flag.
		return new ActionForward(path,actionForward.getRedirect());
		
	}
}
