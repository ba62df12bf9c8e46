/*
 * Sets the background colour of the session brush stored under "<sequenceid>_temp_brush" to
 * 0xffffffff or 0x00ffffff, depending on whether a background parameter was sent, then redirects
 * to the region rendition page carrying sequenceid, action and target.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Brush;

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

public class SetBackgroundAction extends  Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String sequenceid = request.getParameter("sequenceid");
		String action = request.getParameter("action");
		String target = request.getParameter("target");

		setColor(request, sequenceid);

		return getActionForward(mapping, sequenceid, action, target);
	}

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target) throws UnsupportedEncodingException {
		// The parameters are appended with "&" to the configured forward path; only action is
		// URL-encoded, and true makes the forward a client redirect.
		String path = mapping.findForward("map.graphics.RegionRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path,true);
	}
	public void setColor(HttpServletRequest request, String sequenceid) {
		String background = request.getParameter("background");
		// The brush must already be in the session for this sequenceid, otherwise
		// setBackgroundColor throws NullPointerException.
		Brush brush = (Brush) request.getSession().getAttribute(sequenceid + "_temp_brush");

		// Any value of background, even an empty one, selects 0x00ffffff; only an absent parameter
		// gives 0xffffffff. The two values differ only in the top byte.
		if (background == null) {
			brush.setBackgroundColor(0xffffffff);
		}
		
		else {
			brush.setBackgroundColor(0x00ffffff);
		}
	}


}
