/*
 * Sends every HTTP request it sees to the mobile home action with a redirect; the filter chain is
 * never invoked, so the requested resource itself is not served.
 */
package com.obbelio.mobile;

import java.io.IOException;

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

public class MobileFilter implements Filter {
	private final static Log log = LogFactory.getLog(MobileFilter.class);
	public static final String PREFIX = "/_";
	public static final String HIT_MESSAGE = "from share or link";
	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
	ServletException {

		// A non-HTTP request gets no response and is not passed on.
		if (req instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;
			String baseHREF = request.getScheme() + "://"
			+ request.getHeader("HOST") + request.getContextPath() + "/";
			
			response.sendRedirect(baseHREF + "ui/base/pub/mobile/home.do");
		}
	}

	public void init(FilterConfig filterConfig) {
	}

	public void destroy() {
	}
}
