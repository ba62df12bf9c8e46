/*
 * Takes the point clicked on the ColorCard image input, looks up the colour at that point and
 * stores it as the background colour of the session brush "<sequenceid>_temp_brush", then
 * redirects to the region rendition page.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Brush;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetBackgroundColorImageAction extends  AbstractColorImageAction {

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target,String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.RegionRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path,true);
	}
	public void setColor(HttpServletRequest request, String sequenceid) {
		// Browsers submit an image input's click position as name.x and name.y; a missing or
		// non-numeric value makes parseInt throw NumberFormatException.
		int x = Integer.parseInt(request.getParameter("ColorCard.x"));
		int y = Integer.parseInt(request.getParameter("ColorCard.y"));
		Brush brush = (Brush) request.getSession().getAttribute(sequenceid + "_temp_brush");
		ColorCard cc = new ColorCard();
		int color = cc.getColor(x, y);
		brush.setBackgroundColor(color);
	}


}
