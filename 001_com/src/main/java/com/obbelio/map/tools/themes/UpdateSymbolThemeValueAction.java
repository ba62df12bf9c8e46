/*
 * Sets the value at which the current symbol theme is drawn by parsing the "atValue" request
 * parameter with a number format for the session's "preferredLocale". The parameter is URL-decoded
 * as UTF-8 before parsing, and the parsed number is stored as a float. A standalone main shows how
 * a French number format formats and parses a grouped value.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.SymbolTheme;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateSymbolThemeValueAction extends Action {
    private static final Log log = LogFactory.getLog(UpdateSymbolThemeValueAction.class); 
    
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
	        if (request.getParameter("atValue") != null) {
	        	log.debug("atValue="+URLDecoder.decode(request.getParameter("atValue"),"utf-8"));
	            // Retrieve the theme
	            SymbolTheme st = (SymbolTheme) request.getSession().getAttribute("currentTheme");
	            // The locale decides the separators: under Locale.FRENCH "3,5" parses to 3.5,
	            // while under Locale.ENGLISH the comma is a grouping separator and the same text
	            // parses to 35.
	            NumberFormat nFormat= NumberFormat.getNumberInstance((Locale)request.getSession().getAttribute("preferredLocale"));
	            String atValueString = URLDecoder.decode(request.getParameter("atValue"),"utf-8");
	            // parse reads from the start and stops at the first character it cannot use, so
	            // "12abc" yields 12; text with no leading number throws ParseException, which is
	            // logged and leaves the value unchanged.
	            Number number = nFormat.parse(atValueString);
	            st.setAtValue(number.floatValue());
	            log.debug("atValue="+number.floatValue());
	        }
    	}
    	catch (Exception e) {
    		log.error(e);
    	}
        // This return sits after the try rather than in finally, so it is reached after a logged
        // exception, but an Error thrown above propagates.
        return mapping.findForward("map.tools.themes.UpdateSymbolThemeValue.success");
    }
    
    public static void main(String[] antoine) {
    	try {
	        // With grouping turned off, 12000 formats as "12000", and parsing "12 000" stops at
	        // the space, so the next lines print 12 and 12.0.
	        NumberFormat nFormat = NumberFormat.getNumberInstance(Locale.FRENCH);
	        nFormat.setGroupingUsed(false);
	        System.out.println("->"+nFormat.format(12000L));
	        Number number=nFormat.parse("12 000");
	        System.out.println("->"+number);
	        System.out.println("->"+number.floatValue());
    	}
    	catch (Exception e) {
    		log.error(e);
    	}
        System.exit(0);
    }
}
