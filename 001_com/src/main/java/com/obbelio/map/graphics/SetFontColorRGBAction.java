/*
 * Sets the foreground colour of the session font "<sequenceid>_temp_font" from the red, green and
 * blue parameters, then redirects to the font rendition page with sequenceid, action and target.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Font;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetFontColorRGBAction extends AbstractColorRGBAction {

	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target, String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.FontRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path, true);
	}

	public void setColor(HttpServletRequest request, String sequenceid) {
		int red = Integer.parseInt(request.getParameter("red"));
		int green = Integer.parseInt(request.getParameter("green"));
		int blue = Integer.parseInt(request.getParameter("blue"));
		Font font = (Font) request.getSession().getAttribute(sequenceid + "_temp_font");
		// Channels are packed as 0xRRGGBB, e.g. 18, 52, 86 gives 0x123456; all three parameters
		// must parse as integers.
		int color = (red << 16) | (green << 8) | (blue << 0);
		font.setForecolor(color);
	}

}
