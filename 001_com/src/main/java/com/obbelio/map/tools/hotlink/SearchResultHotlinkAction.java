/*
 * Turns the per-layer hotlink search results left in the request into a choice of result page.
 * execute reads the HotLinkSearchResult list from the "elements" request attribute, records each
 * non-blank link value in a set held by the session and counts them. The count picks the forward
 * for no, one or many hotlinks. getLocalizedPage resolves a page name for the session's preferred
 * locale.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.servlets.LocaleUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchResultHotlinkAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// The attribute must be set before this action runs, since a null list makes size() throw.
		List elements = (List)request.getAttribute("elements");
		int hotlinkCount = 0;
		// The links found are kept in the session: HotlinkProxy follows no other address.
		Set links = (Set)request.getSession().getAttribute("com.obbelio.map.tools.hotlink.links");
		if (links == null) {
			// The set is created once per session and synchronized because concurrent requests of
			// one session may add to it.
			links = Collections.synchronizedSet(new HashSet());
			request.getSession().setAttribute("com.obbelio.map.tools.hotlink.links", links);
		}

		if (elements.size() > 0) {
			Iterator its = elements.iterator();
			while (its.hasNext()) {
				HotLinkSearchResult hsr = (HotLinkSearchResult)its.next();
				List results = hsr.getResults();

				if (results.size() > 0) {
					Iterator it = results.iterator();

					while(it.hasNext()) {
						List featureResults = (List)it.next();

						if (featureResults.size() > 1) {
							// Index 0 of each feature's values is skipped, and only later values
							// count as links. For example, ["Parc", " doc.pdf ", " "] adds
							// "doc.pdf" and counts 1.
							for (int k = 1; k < featureResults.size(); k++) {
								String link = (String)featureResults.get(k);
								if (!link.trim().equals("")) {
									// The count includes repeats, while the set keeps each trimmed
									// link once.
									hotlinkCount++;
									links.add(link.trim());
								}
							}
						}
					}
				}	
			}
		}
		String path="";
		// Zero, exactly one and more than one link each lead to their own configured page.
		if (hotlinkCount == 0) {
			path = mapping.findForward("map.tools.hotlink.SearchResultHotlink.no.hotlink").getPath();
		} else
			if (hotlinkCount == 1) {
				path = mapping.findForward("map.tools.hotlink.SearchResultHotlink.one.hotlink").getPath();
			} else {
				path = mapping.findForward("map.tools.hotlink.SearchResultHotlink.many.hotlinks").getPath();
			}
		return new ActionForward(path, false);
	}

	public String getLocalizedPage(HttpServletRequest request, String page) {
		Locale locale = (Locale)request.getSession().getAttribute("preferredLocale");
		// The page is resolved against the file-system path of the web application root.
		String contextPath = getServlet().getServletContext().getRealPath("/");
		return  LocaleUtil.find(locale, contextPath, page);
	}
}
