/*
 * Keeps Struts validation errors across a redirect and sends the browser back to the default
 * forward for the current map instance.
 */
package com.obbelio.map.tools.joindata.struts;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action is used to save errors information to be reviewed by page which
 * did action that ends with errors.
 *
 */
public class SaveErrors extends Action {

	public ActionForward execute(ActionMapping actions, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		HttpSession session = request.getSession(false);
		JoinDataForm joinDataForm = (JoinDataForm) session
				.getAttribute("joinDataForm");

		ActionErrors errors = (ActionErrors) request
				.getAttribute("org.apache.struts.action.ERROR");
		// Errors are copied into the session only when some exist, so an earlier session copy is
		// left in place otherwise.
		if (errors != null && errors.size() > 0)
			session.setAttribute("org.apache.struts.action.ERROR", errors);

		ActionForward f = actions.findForward("default");
		String path = f.getPath();
		response.setHeader("Connection", "close");
		// The map instance key comes from the session's JoinDataForm, not the request, and the
		// forward's redirect flag is kept.
		String mapInstanceKey = joinDataForm.getMapInstanceKey();
		return new ActionForward(path + "?mapInstanceKey=" + mapInstanceKey, f.getRedirect());
	}

}
