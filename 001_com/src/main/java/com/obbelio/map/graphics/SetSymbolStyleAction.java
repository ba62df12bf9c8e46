/*
 * Takes a submitted symbol style form, applies the style to a symbol already held in the session,
 * and redirects to the symbol rendition page. execute reads sequenceid, action and target, then
 * calls setStyle, which changes the session object stored as "<sequenceid>_temp_symbol" in place.
 * getActionForward then builds a redirect URL that carries the same three parameters. The
 * temporary symbol must be in the session before this action runs.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Symbol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetSymbolStyleAction extends Action {
    public ActionForward execute(ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response)
            throws java.io.IOException, javax.servlet.ServletException {

        
String sequenceid = request.getParameter("sequenceid");
String action = request.getParameter("action");
String target = request.getParameter("target");

// The style is applied before the redirect is built, so the rendition page reads the symbol after
// it has been changed.
setStyle(request, sequenceid);
 
return getActionForward(mapping, sequenceid, action, target);
}


public ActionForward getActionForward(ActionMapping mapping, String sequenceid, String action, String target) throws UnsupportedEncodingException  {
	// The parameters are joined with "&", so the configured forward path is expected to already
	// contain a query string.
	String path = mapping.findForward("map.graphics.SymbolRendition").getPath();
	
	// String.valueOf turns a null sequenceid or target into the text "null" before encoding, but
	// action is passed straight to URLEncoder.encode, which throws on null.
	path = path + "&sequenceid=" + URLEncoder.encode(String.valueOf(sequenceid), "utf-8") + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + URLEncoder.encode(String.valueOf(target), "utf-8");
	//
	// create a redirect forward carrying the extra parameters
	//
	return new ActionForward(path, true); 
}


/**
 * Set style in symbol retrieved from session
 * @param request
 * @param sequenceid
 */

public void setStyle(HttpServletRequest request, String sequenceid) {

	//
	// get style entered by user
	//
	int style = 0;
	
    // The style is the sum of every checked symbolEffect value plus the symbolBg value, e.g.
    // effects "1" and "4" with background "256" give 261.
    String[] symbolEffects = request.getParameterValues("symbolEffect");

    
    if (symbolEffects != null) {
	    for (int i=0; i< symbolEffects.length; i++) {
	    	     style += Integer.parseInt(symbolEffects[i]);
	    }
    }
    
    String symbolBg = request.getParameter("symbolBg");
    
    // symbolBg must be present and numeric, since Integer.parseInt throws NumberFormatException on
    // null or non-digit input.
    style += Integer.parseInt(symbolBg);
    
	//
	// get symbol
	//
    Symbol symbol = (Symbol)request.getSession().getAttribute(sequenceid +"_temp_symbol");

    
    //
    // if symbol is compatible change it to custom symbol shape
    //
    if (symbol.isCompatible()) {
		// A compatible symbol is switched to the custom form and its shape goes up by one, e.g. 34
		// becomes 35, the same offset buildSymbol applies to three-field definitions.
		symbol.setCompatible(false);
		symbol.setShape(symbol.getShape() + 1);
    }
    
    
    // The summed style is stored both on the symbol and on its font, so the two stay equal.
    symbol.setFontStyle(style);
    
    //
    // apply style to the symbol font 
    //
    symbol.getFont().setStyles(style);
	
}

}
