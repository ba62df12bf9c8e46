/*
 * Builds a colour from the red, green and blue request parameters and stores it as the background
 * colour of the session brush "<sequenceid>_temp_brush", then redirects to the region rendition
 * page.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Brush;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetBackgroundColorRGBAction extends AbstractColorRGBAction {

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target,String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.RegionRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path,true);
	}

	public void setColor(HttpServletRequest request, String sequenceid) {
		int red = Integer.parseInt(request.getParameter("red"));
		int green = Integer.parseInt(request.getParameter("green"));
		int blue = Integer.parseInt(request.getParameter("blue"));
		Brush brush = (Brush) request.getSession().getAttribute(sequenceid + "_temp_brush");
		// Packs each channel into its own byte, e.g. red 255, green 128, blue 0 gives 0xFF8000;
		// the top byte stays 0, and values outside 0 to 255 spill into the neighbouring channel.
		int color = (red << 16) | (green << 8) | (blue << 0);
		brush.setBackgroundColor(color);
	}

}
