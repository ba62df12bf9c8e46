/*
 * Serves a thematic legend image as PNG by calling the application's own ThematicService SOAP
 * endpoint with the mapInstanceKey and layerId request parameters and copying the returned bytes
 * to the response. Any failure becomes an HTTP 500 carrying the exception message.
 */
package com.obbelio.test.samples.soap.web;

import com.obbelio.map.ws.client.ThematicServiceServiceLocator;
import com.obbelio.map.ws.client.ThematicService;

import java.io.OutputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ThematicLegendImageAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String mapInstanceKey = request.getParameter("mapInstanceKey");
		String layerId = request.getParameter("layerId");

		OutputStream os = null;
		try {
			String basePath = request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort() + request.getContextPath();
			ThematicServiceServiceLocator serviceLocator = new ThematicServiceServiceLocator();
			ThematicService proxy = serviceLocator.getThematicService(new URL(basePath + "/services/ThematicService"));

			byte[] image = proxy.getThematicLegendImage(mapInstanceKey, layerId);

			response.setContentType("image/png");
			os = response.getOutputStream();
			os.write(image);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {

			if (os != null) {
				os.flush();
				os.close();
			}
		}
		// Null tells Struts not to forward, since the response has already been written.
		return null;
	}
}
