/*
 * Serves one map instance's overlays as XML: execute finds the session's MapWrapper by the
 * mapInstanceKey parameter, has XMLOverlayBuilder build a DOM while holding the wrapper's lock,
 * and writes that DOM straight to the response. Any failure is logged and rethrown as a
 * ServletException.
 */
package com.obbelio.map.tools.overlay;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;

import java.awt.Color;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

/**
 * Writes the overlay XML of the map instance given by the
 * <code>mapInstanceKey</code> request parameter to the response.
 */
public class GetOverlayAction extends Action {

	private static Log log = LogFactory.getLog(GetOverlayAction.class);

	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
			{
		String mapInstanceKey = request.getParameter("mapInstanceKey");

		Document document =  null;
		try{

			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
			// Locking the wrapper stops other code that locks it from changing the shared MapJ
			// while the builder reads its bounds and layers.
			synchronized(mapWrapper){
				document = new XMLOverlayBuilder(mapWrapper).build();
			}

			response.setContentType("text/xml");
			TransformerFactory.newInstance()
			.newTransformer()
			.transform(new DOMSource(document), new StreamResult(response.getOutputStream()));
			// Null tells Struts the response is already written, so no forward follows.
			return null;
		} catch(Exception e){
			log.error("unable to retrieve overlays", e);
			throw new ServletException(e);
		}	
			}
	
	/**
	 * Prints white's packed ARGB value, -1 (all four bytes 0xFF), then exits.
	 */
	public static void main(String[] args){
		System.out.println(Color.white.getRGB());
		System.exit(0);
	}
}
