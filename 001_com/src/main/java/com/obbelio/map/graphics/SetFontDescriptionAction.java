/*
 * Sets the description of the session font "<sequenceid>_temp_font" from the fontName parameter,
 * after cutting certain names short at "Unicode", then redirects to the font rendition page.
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

public class SetFontDescriptionAction extends  Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String sequenceid = request.getParameter("sequenceid");
		String action = request.getParameter("action");
		String target = request.getParameter("target");

		setDescription(request, sequenceid);

		return getActionForward(mapping, sequenceid, action, target);
	}

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.FontRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path,true);
	}
	public void setDescription(HttpServletRequest request, String sequenceid) {
		String fontName = request.getParameter("fontName");

		// For names containing the checked marker, only the text before "Unicode" is kept and
		// trimmed; if "Unicode" is absent, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		if (fontName.indexOf("MapInfo") != -1) {
			fontName = fontName.substring(0,fontName.indexOf("Unicode")).trim();
			// The name spelled with "S_ymbols" is rewritten to the form without the underscore.
			if (fontName.equals("MapInfo S_ymbols")) {
				fontName = "MapInfo Symbols";
			}
		}
		Font font = (Font) request.getSession().getAttribute(sequenceid + "_temp_font");
		// The final trim covers names that skipped the branch above; a missing fontName has
		// already thrown NullPointerException at indexOf.
		font.setDescription(fontName.trim());
	}


}
