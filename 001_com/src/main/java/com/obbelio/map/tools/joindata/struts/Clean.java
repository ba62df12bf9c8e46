/*
 * Cancel path of the join-data wizard. It removes the same three session attributes that Apply
 * removes, then either redirects to the "return" forward with the save folder or forwards to
 * "close" when a map instance key is set. Unlike Apply, it takes the form from the Struts
 * parameter and sends no status.
 */
package com.obbelio.map.tools.joindata.struts;

import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class Clean extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws ServletException {
		HttpSession session = request.getSession(false);
		JoinDataForm joinDataForm = (JoinDataForm) form;
		try {
			session.removeAttribute("selectTableDialogHandler");
			session.removeAttribute("newTableSelectFolderDialogHandler");
			session.removeAttribute("joinDataForm");


			if (joinDataForm.getMapInstanceKey().equals("")) {
				ActionForward af = mapping.findForward("return");
				// The folder is URL-encoded as UTF-8; any exception here is wrapped in a
				// ServletException.
				return new ActionForward("return", af.getPath() + "?path=" + URLEncoder.encode(joinDataForm.getSaveFolder(), "utf-8"), true);
			} else {
				return mapping.findForward("close");
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

}
