/*
 * Sets the size of the session symbol from the symbolSize request value and redirects to the
 * symbol rendition page. type is read but plays no part in the redirect.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Symbol;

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

public class SetSymbolSizeAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String sequenceid = request.getParameter("sequenceid");		
		String action = request.getParameter("action");
		String target = request.getParameter("target");
		String type = request.getParameter("type");
		setSize(request, sequenceid);
		return getActionForward(mapping, sequenceid, action, target, type);
	}
	
	public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target, String type) throws UnsupportedEncodingException {
		String path = mapping.findForward("map.graphics.SymbolRendition").getPath();
		path = path + "&sequenceid=" + sequenceid + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + target;
		return new ActionForward(path, true);	
	}

	public void setSize(HttpServletRequest request, String sequenceid) {
		String symbolSize = request.getParameter("symbolSize");
		// symbolSize must be a decimal integer, and a missing or non-numeric value throws
		// NumberFormatException before the symbol changes.
		int size = Integer.parseInt(symbolSize);
		Symbol symbol = (Symbol)request.getSession().getAttribute(sequenceid + "_temp_symbol");
		symbol.setSize(size);
		// Size is written to both the symbol and its font so the two match. A symbol without a
		// Font throws here after its own size was already set.
		symbol.getFont().setSize(size);		
	}
}
