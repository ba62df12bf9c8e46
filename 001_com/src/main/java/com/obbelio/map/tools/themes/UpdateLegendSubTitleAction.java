/*
 * Sets or clears the subtitle of the current theme's legend from the "legendSubTitle" request
 * parameter, URL-decoding it as UTF-8 before storing it. Failures are logged and the success
 * forward is always returned.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.ThemeLayer;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateLegendSubTitleAction extends Action {

    private static final Log logger = LogFactory.getLog(UpdateLegendSubTitleAction.class); 

    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
            if (request.getParameter("legendSubTitle") != null) {
                // An empty parameter clears the subtitle by storing null, whereas a missing
                // parameter leaves it unchanged.
                if (request.getParameter("legendSubTitle").equals(""))
                    ((ThemeLayer) request.getSession().getAttribute("currentTheme")).getLegend().setSubtitle(null);
                else
                    ((ThemeLayer) request.getSession().getAttribute("currentTheme")).getLegend().setSubtitle(URLDecoder.decode(request.getParameter("legendSubTitle"), "utf-8"));
            }
    	}
    	catch (Exception e) {
    		logger.error(e);
    	}
        finally {
        	// The finally return means the page always moves on to the success forward, even after
        	// a logged error.
        	return mapping.findForward("map.tools.themes.UpdateLegendSubTitle.success");
        }
    }
}
