package com.obbelio.map.tools.nav;

import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.tools.AbstractToolAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Cette action permet de recentrer la carte sur des coordonnees ecran.
 * <p>
 * parametres utilises : <br>
 * mapimage.x coordonee ecran x du nouveau centre <br>
 * mapimage.y coordonee ecran y du nouveau centre <br>
 */
public class RecenterToolAction extends AbstractToolAction {
	@Override
	public ActionForward execute(AbstractToolAction.MapParam mapParam, HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		String sx = request.getParameter("mapimage.x");
		String sy = request.getParameter("mapimage.y");

		// A missing or non-integer coordinate throws NumberFormatException; for example, "12.5" is
		// rejected.
		int x = new Integer(sx).intValue();
		int y = new Integer(sy).intValue();
		RecenterCommand cmd = new RecenterCommand(mapParam, x, y);

		MapCommandController.getMapController().execute(cmd);

		// The answer is the map, redrawn around its new centre.
		return getMapImageForward(mapParam);
	}
}
