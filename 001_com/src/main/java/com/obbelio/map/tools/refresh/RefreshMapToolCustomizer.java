/*
 * Customizer for the refresh tool: it points the design editor at the refresh service JSP and does
 * no request processing of its own.
 */
package com.obbelio.map.tools.refresh;

import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RefreshMapToolCustomizer extends MapToolCustomizer {

	@Override
	public String getJSPEditor() {
		return "ui/base/edit/design/tools/refresh/RefreshService.jsp";
	}

	/**
	 * Ignores the request and writes nothing to the response.
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	}

}
