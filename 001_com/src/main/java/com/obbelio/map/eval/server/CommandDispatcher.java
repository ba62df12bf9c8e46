/*
 * Handles the map rendering time logger command. It runs a WorkspaceEvaluator on the workspace
 * named by the "workspace" parameter, then forwards to StatsService.jsp with that same parameter.
 */
package com.obbelio.map.eval.server;

import com.obbelio.servlets.AbstractCommandDispatcher;

import java.util.Locale;

public class CommandDispatcher extends AbstractCommandDispatcher
{

    public void reset()
    {
    }

    public void processMapRenderingTimeLoggerCommand() throws Exception
    {
    	Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
    	String rootPath = getServlet().getServletContext().getRealPath("/");
    	// run() is called directly, so evaluation finishes in the request thread before the
    	// forward.
    	new WorkspaceEvaluator(getRequest().getParameter("workspace")).run();

    	forward("/ui/base/edit/content/StatsService.jsp?workspace="+getRequest().getParameter("workspace"));
    }
}
