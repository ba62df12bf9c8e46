package com.obbelio.map.publisher.client.actions;

import com.zalberio.coordsys.CoordSys;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action class that  verifies if the projection of a table
 * is supported.
 *
 */
public class VerifyUnsupportedProjectionsAction extends Action {

	/**
	 * Executes the logic of this action.
	 *
	 * @throws Exception If an error occurs that needs to be reported.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String message = null;

		/*
		 * Check if projections contain an unknown projection.
		 */
		
		String worCoords = request.getParameter("worCoords");

		try {
			CoordSys.createFromMapBasic(worCoords);
		} catch (Throwable t) {
			message = "verifyUnsupportedProjection.message";
		}

		if (message != null) {
			PrintWriter pw = response.getWriter();
			pw.print(message);
		}

        return null;
	}
}
