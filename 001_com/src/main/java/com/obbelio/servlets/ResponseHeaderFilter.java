/*
 * Copies each init parameter of the filter's configuration into a response header of the same
 * name. The parameter named protocol is the exception: it limits header setting to requests whose
 * protocol string matches exactly, such as HTTP/1.1. Without it, headers are set on every request;
 * the request always continues down the chain.
 */
package com.obbelio.servlets;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ResponseHeaderFilter implements Filter
{
	FilterConfig fc;
	String protocol = null;

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletResponse response = (HttpServletResponse) res;

		if(protocol == null || protocol.equals(req.getProtocol()))
		{
			Enumeration e = fc.getInitParameterNames();
			while(e.hasMoreElements())
			{
				String headerName = (String) e.nextElement();
				if(headerName.equals("protocol"))
				{
					continue;
				}

				// setHeader replaces any earlier value for that name.
				response.setHeader(headerName, fc.getInitParameter(headerName));
			}
		}

		chain.doFilter(req, response);
	}

	public void init(FilterConfig filterConfig)
	{
		fc = filterConfig;
		protocol = fc.getInitParameter("protocol");
	}

	public void destroy()
	{
		fc = null;
	}
}
