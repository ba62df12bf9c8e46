/*
 * Handles a click on the fill pattern grid image. execute reads the routing parameters, and
 * setPattern maps the click to a pattern number and stores it on the session brush.
 * getActionForward then redirects to the region rendition page. getPattern turns pixel coordinates
 * into a row-major index over 16-pixel cells, eight per row, and looks it up in the table from
 * Pattern.instance().
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Brush;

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

public class SetPatternAction extends Action {
	private static Log log = LogFactory.getLog(SetPatternAction.class);
	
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
		// Only action is URL-encoded, and the parts are joined with '&', so the configured forward
		// path must already carry a query string.
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path, true);	
	}
	
	public void setPattern(HttpServletRequest request, String sequenceid) {
		int x = Integer.parseInt(request.getParameter("patternImage.x"));
		int y = Integer.parseInt(request.getParameter("patternImage.y"));
		Brush brush = (Brush)request.getSession().getAttribute(sequenceid + "_temp_brush");
		int pattern = getPattern(x, y);
		brush.setPattern(pattern);
	}
	
	public int getPattern(int x, int y) {
		log.debug("getPattern x=" + x + " y=" + y);
		final int FEATURE_SIZE = 16;
		int column = Math.round(x / FEATURE_SIZE);
		int line = Math.round(y / FEATURE_SIZE);
		int[] patterns = getPatterns();
		int index = line * 8 + column;
		// The top-left cell returns pattern 1 directly rather than reading patterns[0].
		if(index == 0) return 1;
		// An index past the table end throws ArrayIndexOutOfBoundsException, and setPattern does
		// not catch it.
		return patterns[index];
	}

	public int[] getPatterns() {
		Pattern pattern = Pattern.instance();
		return pattern.getPatterns();
	}

}
