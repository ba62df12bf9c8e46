/*
 * Reads the click position on the ColorCard image input, looks up the colour there and sets it as
 * the back colour of the session font "<sequenceid>_temp_font", then redirects to the font
 * rendition page.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Font;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetFontBackgroundColorImageAction extends AbstractColorImageAction {

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target,String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.FontRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path,true);
	}
	
	public void setColor(HttpServletRequest request, String sequenceid) {
		int x = Integer.parseInt(request.getParameter("ColorCard.x"));
		int y = Integer.parseInt(request.getParameter("ColorCard.y"));
		// The font must already be in the session under this key, and ColorCard.x and ColorCard.y
		// must be integers or parseInt throws.
		Font font = (Font) request.getSession().getAttribute(sequenceid + "_temp_font");
		ColorCard cc = new ColorCard();
		int color = cc.getColor(x, y);
		font.setBackcolor((color));
	}
	
}
