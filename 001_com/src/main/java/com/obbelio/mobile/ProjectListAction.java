/*
 * Serves one page of the project list, using search settings kept in the session and paging values
 * from the request. It fills in default sort values, fetches the full filtered list, copies the
 * requested page into a new list, and exposes it with paging flags as request attributes for the
 * "default" forward.
 */
package com.obbelio.mobile;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectListAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Boolean noNextPage = false;

		// String.valueOf turns a missing session attribute into the text "null". The checks below
		// map that text back to null, or to the "date"/"desc" defaults.
		String keyword = String.valueOf(request.getSession().getAttribute("keyword"));
		String filter = String.valueOf(request.getSession().getAttribute("filter"));
		String order = String.valueOf(request.getSession().getAttribute("order"));
		String author = String.valueOf(request.getSession().getAttribute("author"));
		int projectListNumber = Integer.parseInt(request.getParameter("projectListNumber"));

		keyword = (keyword != null && keyword.equals("null")) ? null : keyword;
		filter = filter.equals("null") ? "date" : filter;
		order = order.equals("null") ? "desc" : order;
		author = (author != null && author.equals("null")) ? null : author;
		
		Integer page = Integer.valueOf(request.getParameter("page"));
		Principal principal = (Principal) request.getSession().getAttribute("user.principal");
		
		request.setAttribute("authors", MobileUtils.getAuthors(principal));
		
		List projectsList = MobileUtils.getProjects(principal, filter, order, keyword, author);
		List projects = new ArrayList();
		try {
			for (int i = 0; i < projectListNumber; i++) {
					// For example, page 2 with projectListNumber 10 reads indexes 20 to 29. With
					// only 25 projects, get fails at index 25, so the page keeps 5 items.
					projects.add(projectsList.get(i + (page * projectListNumber)));
			}
			noNextPage = projectsList.size() <= (page + 1) * projectListNumber;
		} catch (Exception e) {
			// A short last page ends the loop early through this catch, and it also marks that
			// there is no next page.
			noNextPage = true;
		}
		
		request.setAttribute("noNextPage", noNextPage);
		request.setAttribute("projectSize", projects.size());
		request.setAttribute("tablet", request.getParameter("tablet"));
		request.setAttribute("projects", projects);

		return (mapping.findForward("default"));

	}
}
