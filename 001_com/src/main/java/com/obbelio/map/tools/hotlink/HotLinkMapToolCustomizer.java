/*
 * Extends MapToolCustomizer for the hotlink tool. It names the JSP page that serves as the tool's
 * editor, and its request-processing hook leaves the request and response untouched.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HotLinkMapToolCustomizer extends MapToolCustomizer {
	/* (non-Javadoc)
	 * @see com.obbelio.map.tools.MapToolCustomizer#getJSPEditor()
	 */
	@Override
	public String getJSPEditor() {
		// The path is a fixed string, so every instance returns the same editor page, and moving
		// the JSP means changing this value.
		return "ui/base/edit/design/tools/hotlink/HotLinkService.jsp";
	}
	/* (non-Javadoc)
	 * @see com.obbelio.map.tools.MapToolCustomizer#process(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

	}

}
