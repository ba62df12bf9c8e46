/*
 * Parses a JSON array from the "features" request parameter and stores it in the session under
 * "features_" plus the token, where PrintMapImageAction reads it and then removes it. The stored
 * array is echoed back as the response body.
 */
package com.obbelio.map.navigator.wsnav.printMap;

import java.io.StringReader;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class PrintMapSaveFeaturesAction extends Action {

	private static final Log log = LogFactory
	.getLog(printMapAction.class);
	
	@Override
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		String token = request.getParameter("token");
		String features = request.getParameter("features");
	
		JSONArray array = null;
		
		// A missing parameter and the literal text "null" both store an empty array.
		if (features != null && !features.equals("null")){
			StringReader in = new StringReader(features);
			JSONParser parser = new JSONParser();
			
			
			try {
			    array = (JSONArray)parser.parse(in);	
			}   catch(Throwable t) {
				throw new RemoteException("Error parsing json array.",t);
			} finally {
				in.close();
			}
		} else {
			array = new JSONArray();
		}
		
		
		// The old entry is removed before the new array is stored, so the session holds one array
		// per token.
		request.getSession().removeAttribute("features_" + token);

		request.getSession().setAttribute("features_" + token, array);

		response.getOutputStream().println(array.toString());
		return null;
	}	
	
}
