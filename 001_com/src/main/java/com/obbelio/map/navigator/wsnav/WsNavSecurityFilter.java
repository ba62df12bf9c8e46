/*
 * Servlet filter that checks access to a workspace map for requests carrying a token parameter,
 * once per token and session. The token names a State held in the session; its mapKey is decoded
 * and checked against the workspace ACL and IP rule. Success is stored in the session under the
 * token plus _authorized, so later requests skip the checks. Refusals send HTTP 403 without
 * calling the rest of the chain, and any exception, including one thrown further down the chain,
 * is rethrown inside a ServletException.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.ws.entity.State;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WsNavSecurityFilter implements Filter {
	
    private static final Log log = LogFactory.getLog(WsNavSecurityFilter.class);
    
    /**
     * Kept from init; doFilter does not read it.
     */
    private FilterConfig filterConfig = null;

    public void 
    init ( FilterConfig filterConfig ) {
    	
    	this.filterConfig = filterConfig;    
    	
    }
    
    public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

    public void
    doFilter ( ServletRequest  request,
               ServletResponse response,
               FilterChain     chain) throws IOException, ServletException {
    	
        try {
	    	
											if (request instanceof HttpServletRequest) {
												
							                    String token = request.getParameter("token");
							                    // The token_authorized session flag caches a passed
							                    // check, so only the first request for a token pays
							                    // for the ACL and workspace lookups.
							                    if(token!=null && ((HttpServletRequest)request).getSession().getAttribute(token + "_authorized")==null){

							                    	State state = ((com.obbelio.map.ws.entity.State)((HttpServletRequest)request).getSession().getAttribute(token));
							                    	
							                    	// When no State is stored under the token, the else
							                    	// branch marks it authorized without checks; when
							                    	// the state has no mapKey, nothing is recorded and
							                    	// the request passes unchecked.
							                    	if(state!=null){
							                    	
							                    	
								                    	String encodedWorkspaceKey=state.getString("mapKey");
								                		String			workspaceKey = encodedWorkspaceKey!=null
														? StringUtil.decode ( encodedWorkspaceKey )
														: null;
								
														if(workspaceKey!=null){
															
														
								                			Principal        caller             = (Principal) ((HttpServletRequest)request).getSession().getAttribute ( "user.principal" );
								                            Acl acl = AclFactory.get ( 
								                            		StatsDataSource.getDataSource(),
																	"'pnsProjectsAcl'", "workspaceKey", workspaceKey );
	
								                    		// Refused when neither the anonymous embed principal
								                    		// nor the caller has VIEW, unless the state carries
								                    		// a basemap attribute, which skips the ACL test but
								                    		// not the IP test below.
								                    		if ( ((!acl.checkPermission ( PrincipalImpl.EMBED_MAP_ANONYMOUS_USER, Permissions.VIEW)) && (!acl.checkPermission ( caller, Permissions.VIEW)))&& state.getAttribute(("basemap"))==null) {
								                                
								                                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
								                                return;
								                				
								                            } 
								                            else{
								
										                                // Any failure loading the workspace or testing its
										                                // IP rule is answered with 403, the same as a
										                                // refused address.
										                                try{
										                                    Workspace workspace = null;
										                                    String ipClient=request.getRemoteAddr();
										
										                                    if ( workspaceKey != null) {
										                                        workspace = com.obbelio.map.om.ServerWorkspaceFactory.get ( StringUtil.encode ( workspaceKey ) );    
										                                        if (!WorkspaceUtils.isIpAllowed(workspace, ipClient)){
										
										                                            ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
										                                            return;
										                                        }
										                                    }
										                                } catch (Exception e){
		
									                                        ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
									                                        return;
									                                }
										                                ((HttpServletRequest)request).getSession().setAttribute(token+"_authorized","ok");
								                            }
							                    			}
								                        
							                    }
							                    else{
								           			  ((HttpServletRequest)request).getSession().setAttribute(token+"_authorized","ok");
	
								        		}
							                    }}
							      // Reached by requests without a token, already authorized tokens
							      // and passed checks; only the sendError paths return before it.
							      chain.doFilter ( request, response);
			    
            
	    } catch ( Exception e ) {
	    	
	        throw new ServletException ( e );
	        
	    }
	    
   }

    public void destroy() {
    }
    
}
