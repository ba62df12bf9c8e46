/*
 * Handles a click on the line style image for the pen. setPattern turns the click into a style
 * number from the Style.instance() table and stores it on the session pen. The redirect then goes
 * to the pen rendition page for type "stroke" or to the region rendition page otherwise. The image
 * is read as rows of four cells, each 70 pixels wide and 10 high.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Pen;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetStyleAction extends Action {
	private static Log log = LogFactory.getLog(SetStyleAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String sequenceid = request.getParameter("sequenceid");		
		String action = request.getParameter("action");
		String target = request.getParameter("target");
		String type = request.getParameter("type");
		setPattern(request, sequenceid);	
		return getActionForward(mapping, sequenceid, action, target, type);
	}
	
	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target, String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.RegionRendition").getPath();
		if(type.equals("stroke")) path = mapping.findForward("map.graphics.PenRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path, true);	
	}
	
	public void setPattern(HttpServletRequest request, String sequenceid) {
		int x = Integer.parseInt(request.getParameter("penImage.x"));
		int y = Integer.parseInt(request.getParameter("penImage.y"));
		Pen pen = (Pen)request.getSession().getAttribute(sequenceid + "_temp_pen");
		try {
			int pattern = getPattern(x, y);
			pen.setPattern(pattern);
		} catch(ArrayIndexOutOfBoundsException e) {
			log.error(e);
		}
	}
	
	public int getPattern(int x, int y) throws ArrayIndexOutOfBoundsException {
		log.debug("getPattern x=" + x + " y=" + y);
		final int styleHeigth = 10;
		final int styleWidth = 70;
		int column = Math.round(x / styleWidth);
		// Only y is offset by half a cell: x=150, y=27 gives column 2, line |22|/10=2, index
		// 2*4+2=10.
		int line = Math.round(Math.abs(y - (styleHeigth / 2)) / styleHeigth);
		int[] patterns = getPatterns();
		int index = line * 4 + column;
		log.debug("getPattern column=" + column +" line=" +line + " index=" + index);
		return patterns[index];
	}

	public int[] getPatterns() {
		Style style = Style.instance();
		return style.getStyle();
	}

}
