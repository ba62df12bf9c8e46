/*
 * Acts as the accept target of the table dialog prepared by PrepareSelectTabDialog. It reads that
 * handler from the session and writes the first selected file, as folder path plus slash plus
 * name, into the session's JoinDataForm before forwarding to update.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.map.geobase.filedialog.GeobaseHandler;

import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetDescData extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		HttpSession session = request.getSession(false);

		String link = request.getParameter("link");

		GeobaseHandler handler = (GeobaseHandler) session
				.getAttribute(PrepareSelectTabDialog.HANDLER_ID);
		String path = handler.getNodeList().getPathname();

		Iterator it = handler.getSelectedFiles().iterator();

		// With no selection nothing changes; a missing link sets the description table, link 1
		// sets the geographic table, and any other link value sets neither.
		if (it.hasNext()) {
			String name = (String) it.next();

			JoinDataForm joinDataForm = (JoinDataForm) session
					.getAttribute("joinDataForm");

			// Set Description Table
			if (link == null)
				joinDataForm.setDescTable(path + "/" + name);

			// Set Geographic Description Table
			if (link != null && link.equals("1")) {
				try {
					joinDataForm.setGeoTable(path + "/" + name);
				} catch (Exception e) {
				}
			}
		}

		return mapping.findForward("update");
	}

}
