/*
 * Prepares the mobile home page: a submitted filter saves the keyword, filter, order and author in
 * the session, then the mobile base URL and a configured private key go into request scope before
 * forwarding to "default".
 */
package com.obbelio.mobile;

import com.obbelio.util.Tools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HomeAction extends Action {

	public HomeAction() {
		super();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Without "filter" the saved criteria stay untouched.
		if (request.getParameter("filter") != null) {
			String keyword = request.getParameter("keyword");
			String filter = request.getParameter("filter");
			String order = request.getParameter("order");
			String author = request.getParameter("author");
			request.getSession().setAttribute("keyword", keyword);
			request.getSession().setAttribute("filter", filter);
			request.getSession().setAttribute("order", order);
			request.getSession().setAttribute("author", author);
		}

		String fullPath = request.getScheme() + "://"
				+ request.getHeader("host") + request.getContextPath()
				+ "/ui/base/pub/mobile/";
		request.setAttribute("fullPathInJsp", fullPath);
		request.setAttribute("globalPrivateKey", Tools
				.getString("google.private.key"));

		return mapping.findForward("default");
	}
}
