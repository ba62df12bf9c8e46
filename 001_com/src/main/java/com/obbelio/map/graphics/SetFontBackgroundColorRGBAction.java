/*
 * Packs red, green and blue request values into one colour and stores it as the background of the
 * session brush kept under sequenceid + "_temp_brush". It then redirects to the region rendition
 * forward.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Brush;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetFontBackgroundColorRGBAction extends AbstractColorRGBAction {

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target,String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.RegionRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		ActionForward actionForward = new ActionForward(path,true);
		return actionForward;
		
	}

	public void setColor(HttpServletRequest request, String sequenceid) {
		int red = Integer.parseInt(request.getParameter("red"));
		int green = Integer.parseInt(request.getParameter("green"));
		int blue = Integer.parseInt(request.getParameter("blue"));
		Brush brush = (Brush) request.getSession().getAttribute(sequenceid + "_temp_brush");
		// Packs the components as 0xRRGGBB; for example, 0, 0, 255 gives 0x0000FF (255). A
		// component above 255 spills into the neighbouring byte.
		int color = (red << 16) | (green << 8) | (blue << 0);
		brush.setBackgroundColor(color);
	}

}
