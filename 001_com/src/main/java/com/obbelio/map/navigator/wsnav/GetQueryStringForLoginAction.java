/*
 * Decides after login whether the signed-in user may open the workspace named in the query string
 * saved in the session. The user's profile is loaded and checked for password expiry, then the
 * workspace key is parsed from the query string and VIEW permission is checked. On success the
 * browser is redirected to the "default" forward; on failure it is sent, with error flags in a new
 * session, to the "error" forward.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.security.Profile;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetQueryStringForLoginAction extends Action {
	
	private static Log log = LogFactory.getLog(GetQueryStringForLoginAction.class);
			
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
				

		// Stored by an earlier step; it is parsed for the workspace key and also appended
		// unchanged to both redirect targets.
		String queryString = (String) request.getSession().getAttribute("session.login.queryString");
		
		boolean canSeeProject = true;
		boolean expired = false;
		
		Principal principal = request.getUserPrincipal();
		String login = principal.getName();
		
		Profile profile = null;
		try{
			profile = Profile.findByLogin(login);
		}catch(SQLException e){
			log.error("", e);
			throw e;
		}
		
		// An expired password, or a profile that cannot be read, denies access without any ACL check.
		expired = profile != null && profile.isPasswordExpired();
		
		
		if(expired || profile == null){
			
			canSeeProject = false;
			
		}else{
			
			String encodedWorkspaceKey = null;
			// Splitting on both '?' and '&' yields name=value tokens; a token matches if it merely
			// contains "workspaceKey", and the last match wins, e.g. "?x=1&workspaceKey=abc" gives
			// "abc".
			StringTokenizer st = new StringTokenizer(queryString,"?&");
			while(st.hasMoreTokens()){
				String token = st.nextToken();
				if(token.indexOf("workspaceKey")!=-1){
					encodedWorkspaceKey = token.substring(token.indexOf("=")+1);
				}
			}
						
			String workspaceKey = StringUtil.decode(encodedWorkspaceKey);
			
			//user must have view permission	
			Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'", "workspaceKey", workspaceKey);
			// Either holder of VIEW suffices, so a workspace open to the anonymous embed principal
			// opens for any valid, unexpired user.
			if (!acl.checkPermission(PrincipalImpl.EMBED_MAP_ANONYMOUS_USER, Permissions.VIEW) 
					&& !acl.checkPermission(new PrincipalImpl(principal.getName()), Permissions.VIEW)) {
				
				canSeeProject = false;
			}
		}
		
		if(canSeeProject==false){
			
			request.getSession().invalidate();
		}
		
		
		if(canSeeProject){
			
			return new ActionForward(mapping.findForward("default").getPath() + "?" + queryString, true);
			
		}else{
			
			// getSession() here returns a new session because the old one was invalidated above,
			// so these attributes reach the error page.
			request.getSession().setAttribute("session.login.context", "embedWsNav");
			
			if(expired){
				request.getSession().setAttribute("expired", "expired");
			}
			
			request.getSession().setAttribute("errorCode", "cantSeeProject");			
			
			return new ActionForward(mapping.findForward("error").getPath() + "?" + queryString, true);
		}
		
	}	
}
