/*
 * Servlet filter that lets a request through only when the logged-in caller holds the owner
 * permission on the workspace the request names. The workspace comes from the workspaceKey
 * parameter or, failing that, from the map instance stored under mapInstanceKey in the session's
 * MapStore. Requests without a session caller, or naming no workspace, pass unchecked. Refusals
 * send 403 and stop the chain.
 */
package com.obbelio.map.security;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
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

public class ProjectAccessFilter implements Filter
{
	private static final Log log = LogFactory.getLog(ProjectAccessFilter.class);
	
	private FilterConfig filterConfig = null;

	public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		final HttpServletRequest request = (HttpServletRequest)servletRequest;
		// getSession() creates a session if none exists, so this never sees a null session.
		Principal caller = (Principal)request.getSession().getAttribute("user.principal");
		
		String workspaceKey = request.getParameter("workspaceKey");
		if( workspaceKey == null || workspaceKey.isEmpty() )
		{
			String mapInstanceKey = request.getParameter("mapInstanceKey");
			if( mapInstanceKey != null && !mapInstanceKey.isEmpty() )
			{
				try
				{
					MapWrapper mw = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
					workspaceKey = mw.getWorkspace().getKey();
				}
				catch( Exception exc )
				{
					log.error("Can't get MapWrapper.getWorkspace().getKey() with mapInstanceKey=" + mapInstanceKey, exc);
				}
				// A mapInstanceKey that could not be resolved is refused only for logged-in
				// callers; anonymous requests fall through to the chain.
				if( caller != null && workspaceKey == null )
				{
					((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "by ProjectAccessFilter");
					return;
				}
			}
		}
		if( caller != null && workspaceKey != null )
		{
			// The key is passed through StringUtil.decode before the lookup, while the error
			// message below quotes the undecoded value.
			Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'", "workspaceKey", StringUtil.decode(workspaceKey));
			if( !acl.checkPermission(caller, Permissions.OWNER) )
			{
				((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "by ProjectAccessFilter for workspaceKey \"" + workspaceKey + "\"");
				return;
			}
		}
		chain.doFilter(request, response);
	}

	public FilterConfig getFilterConfig(){
		return filterConfig;
	}

	public void setFilterConfig(FilterConfig filterConfig)
	{
		this.filterConfig = filterConfig;
	}

	public void destroy() {}

	public void init(FilterConfig filterConfig)
	{
		this.filterConfig = filterConfig;
	}

	public String toString()
	{
		if (filterConfig == null) return("ProjectAccessFilter()");

		StringBuffer sb = new StringBuffer("ProjectAccessFilter(");
		sb.append(filterConfig);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Relies on init having stored the config; before that filterConfig is null.
	 */
	public void log(String msg)
	{
		filterConfig.getServletContext().log(msg);
	}
}
