/*
 * Sets the thickness of the session pen from a form that offers pixel and point units. execute
 * picks which parameter to read from unit and writes it to the pen. It then redirects to the pen
 * rendition page for type "stroke" or to the region rendition page otherwise.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Pen;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetPenThicknessAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String sequenceid = request.getParameter("sequenceid");		
		String action = request.getParameter("action");
		String target = request.getParameter("target");
		String type = request.getParameter("type");
	
		String unit = request.getParameter("unit");
		// unit is required, and any value other than "pixel" takes the point branch and reads
		// po_thickness.
		if(unit.equals("pixel")) setPixelThickness(request, sequenceid);
		else setPointThickness(request, sequenceid);
		return getActionForward(mapping, sequenceid, action, target, type);
	}
	
	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target, String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.RegionRendition").getPath();
		// type must be present, since equals is called on it to choose between the pen and region
		// pages.
		if(type.equals("stroke")) path = mapping.findForward("map.graphics.PenRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path, true);	
	}

	/**
	 * Stores pi_thickness as parsed. A non-numeric or absent value throws NumberFormatException
	 * before the pen is touched.
	 */
	public void setPixelThickness(HttpServletRequest request, String sequenceid) {
		int pixel = Integer.parseInt(request.getParameter("pi_thickness"));
		Pen pen = (Pen)request.getSession().getAttribute(sequenceid + "_temp_pen");
		pen.setThickness(pixel);		
	}

	/**
	 * Writes the parsed po_thickness straight to setThickness, the same setter the pixel branch
	 * uses.
	 */
	public void setPointThickness(HttpServletRequest request, String sequenceid) {
		int point = Integer.parseInt(request.getParameter("po_thickness"));
		Pen pen = (Pen)request.getSession().getAttribute(sequenceid + "_temp_pen");
		pen.setThickness(point);			
	}
}
