/*
 * Finds the map layers under a tapped pixel on the mobile map. The session State named by the
 * token gives a map instance key, and a MapSearcher searches at that point. The layers go into
 * request scope for the "default" view.
 */
package com.obbelio.mobile;

import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.obbelio.map.ws.search.MapSearcher;
import com.obbelio.map.ws.search.SearchResult;
import com.obbelio.map.ws.util.GeometryDependentHelper;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InfoAction extends Action {

	public InfoAction() {
		super();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String token = request.getParameter("token");
		// get mouse pos.
		int mouseX = Integer.valueOf(request.getParameter("mouseX"));
		int mouseY = Integer.valueOf(request.getParameter("mouseY"));
		State state = (State) request.getSession().getAttribute(token);

		String mapInstanceKey = StateUtils.getMapInstanceKey(state);
		try {
			MapSearcher searcher = new MapSearcher(
					mapInstanceKey,
					(Locale) request.getSession().getAttribute(
							"preferredLocale"));
			GeometryDependentHelper.instance().setGeometryType(searcher, 0);
			SearchResult sr = searcher.searchAtPoint(mouseX, mouseY);
			request.setAttribute("layers", sr.getLayers());
		} finally {
			StateUtils.releaseMapInstanceKey(state, mapInstanceKey);

		}

		return mapping.findForward("default");
	}
}
