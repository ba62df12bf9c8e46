/*
 * Command that also carries the servlet, request and response it acts on.
 * AbstractCommandDispatcher requires all three to be set before execute runs.
 */
package com.obbelio.servlets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CommandDispatcher extends Command{
	
    public void setServlet(HttpServlet servlet);

    public void setRequest(HttpServletRequest request);

    public void setResponse(HttpServletResponse response);

    public HttpServlet getServlet();

    public HttpServletRequest getRequest();

    public HttpServletResponse getResponse();
}
