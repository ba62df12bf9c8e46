/*
 * Answers an asynchronous request with the projections of one category as a JSON array of objects
 * with name and value fields. Language and category come from request parameters. The JSON is
 * written straight to the response.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.util.CoordSysPropertiesBuilder;
import com.obbelio.map.util.beans.Projection;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class filterCoordSysAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		CoordSysPropertiesBuilder coordSysPropertiesBuilder = new CoordSysPropertiesBuilder();
		// Both parameters are passed through as given, including null when a parameter is absent.
		List<Projection> projections = coordSysPropertiesBuilder.getProjectionsByCategory(request.getParameter("lang"),request.getParameter("category"));


		JSONArray jsonArray = new JSONArray();

		for (Projection projection: projections) {
			JSONObject json = new JSONObject();
			json.put("name", projection.getName());
			json.put("value", projection.getValue());
			jsonArray.add(json);
		}
		// The array is written unchanged, so an empty projection list produces "[]".
		response.getWriter().append(jsonArray.toString());

		// Returning null tells Struts that the response is complete, so no forward or view
		// follows.
		return null;
		
		
	}

}
