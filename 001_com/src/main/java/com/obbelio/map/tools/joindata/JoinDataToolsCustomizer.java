/*
 * Points the tool's design-time editor at the join-data service JSP, and its request processing
 * does nothing with the request or response.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JoinDataToolsCustomizer extends MapToolCustomizer {

	@Override
	public String getJSPEditor() {
		return "ui/base/edit/design/tools/joindata/JoinDataService.jsp";
	}

	@Override
	public void process(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
	}

}
