/*
 * Parses the fontSize parameter and sets it as the size of the session font
 * "<sequenceid>_temp_font", then redirects to the font rendition page carrying sequenceid, the
 * URL-encoded action and target.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Font;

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

public class SetFontSizeAction extends  Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String sequenceid = request.getParameter("sequenceid");
		String action = request.getParameter("action");
		String target = request.getParameter("target");

		setSize(request, sequenceid);

		return getActionForward(mapping, sequenceid, action, target);
	}

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target) throws UnsupportedEncodingException {
		// Parameters are appended with "&" to the configured forward path, and the true flag makes
		// the browser follow a redirect.
		String path = mapping.findForward("map.graphics.FontRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path,true);
	}
	public void setSize(HttpServletRequest request, String sequenceid) {
		String fontSize = request.getParameter("fontSize");
		// Any integer is accepted, including 0 and negatives; a missing or non-numeric fontSize
		// throws NumberFormatException before the font is changed.
		int size = Integer.parseInt(fontSize);

		Font font = (Font) request.getSession().getAttribute(sequenceid + "_temp_font");
		font.setSize(size);
	}


}
