/*
 * Handles a color card click for the pen: the clicked point becomes the color of the session pen.
 * The redirect goes to the pen rendition page for type "stroke" and to the region rendition page
 * otherwise.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Pen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetPenColorImageAction extends AbstractColorImageAction {
	
	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target, String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.RegionRendition").getPath();
		// type must be non-null because equals is called on it, so a request without type fails
		// here.
		if(type.equals("stroke")) path = mapping.findForward("map.graphics.PenRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path, true);	
	}
	
	public void setColor(HttpServletRequest request, String sequenceid) {
		int x = Integer.parseInt(request.getParameter("ColorCard.x"));
		int y = Integer.parseInt(request.getParameter("ColorCard.y"));
		Pen pen = (Pen)request.getSession().getAttribute(sequenceid + "_temp_pen");
		ColorCard cc = new ColorCard();
		int color = cc.getColor(x, y);
		pen.setColor(color);	
	}

}
