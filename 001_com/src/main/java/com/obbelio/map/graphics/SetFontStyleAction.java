/*
 * Combines the checked fontEffect values and the fontBg choice into one style number, sets the
 * session font's back colour according to fontBg, stores the style, then redirects to the font
 * rendition page.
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

public class SetFontStyleAction
	extends  Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String sequenceid = request.getParameter("sequenceid");
		String action = request.getParameter("action");
		String target = request.getParameter("target");

		setStyle(request, sequenceid);

		return getActionForward(mapping, sequenceid, action, target);
	}

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.FontRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path,true);
	}
	public void setStyle(HttpServletRequest request, String sequenceid) {
		int style = 0;

		// Effect values are added, not ORed: "1" and "4" give 5, but a repeated "1" gives 2. With
		// no effects checked, style stays 0.
		String[] symbolEffects = request.getParameterValues("fontEffect");
		if (symbolEffects != null) {
			for (int i=0;i<symbolEffects.length;i++) {
				style = style + Integer.parseInt(symbolEffects[i]);
			}
		}

		String fontBg = request.getParameter("fontBg");
		int bg = Integer.parseInt(fontBg);
		// fontBg 16 adds nothing to style but still counts as a background below; effects summing
		// to 5 with fontBg 32 give 37.
		if (bg != 16) {
			style = style + bg;
		}

		Font font = (Font) request.getSession().getAttribute(sequenceid + "_temp_font");

      // Any non-zero fontBg reads bgColor, where -1 is replaced by 0xffffff; fontBg 0 sets
      // 0xffffffff instead. A missing bgColor throws NumberFormatException.
      if (bg != 0) {
         String bgColor = request.getParameter("bgColor");
         int color = Integer.parseInt(bgColor);
         if (color == -1) {
            color = 0xffffff;
         }
         font.setBackcolor(color);
		}
		else {
			font.setBackcolor(0xffffffff);
		}
		
		font.setStyles(style);

	}



}
