/*
 * Handles a request that renames the legend of the theme layer held in the session, URL-decoding
 * the "legendTitle" parameter as UTF-8 and forwarding to a fixed success mapping; a standalone
 * main prints how one non-ASCII character URL-encodes under each charset the JVM offers.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.ThemeLayer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateLegendTitleAction extends Action {

    private static final Log logger = LogFactory.getLog(UpdateLegendTitleAction.class); 

    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
	        // Without the parameter the title is left unchanged; a missing or non-ThemeLayer
	        // "currentTheme" session attribute throws here and is only logged.
	        if (request.getParameter("legendTitle") != null) {
	            ((ThemeLayer) request.getSession().getAttribute("currentTheme")).getLegend().setTitle(URLDecoder.decode(request.getParameter("legendTitle"), "utf-8"));
	        }
    	}
    	catch (Exception e) {
    		logger.error(e);
    	}
        finally {
        	// Returning from finally sends the success forward whether or not the title was
        	// updated.
        	return mapping.findForward("map.tools.themes.UpdateLegendTitle.success");
        }
    }
    
    
    public static void main(String[] args) {
    	try {
	        // Charset names come from a sorted map, so the output has one "name;encoded" line per
	        // charset in name order.
	        Iterator<String> iterator = Charset.availableCharsets().keySet().iterator();
	        String key;
	        while (iterator.hasNext()) {
	        	key = iterator.next();
	            System.out.println(key + ";" + URLEncoder.encode("\u0439",key));
	        }
	        String encoded="y?";
	        System.out.println(""+URLDecoder.decode(encoded,"UTF-16"));
    	}
    	catch (Exception e) {
    		logger.error(e);
    	}
        finally {
        	// Exits with status 0 even when an exception was logged.
        	System.exit(0);
        }
    }
}
