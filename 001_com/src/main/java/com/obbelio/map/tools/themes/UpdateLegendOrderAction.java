/*
 * Sets the sort direction of the current theme's legend from the "legendOrder" request parameter,
 * storing ascending as true only for the exact text "true".
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.ThemeLayer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateLegendOrderAction extends Action {

    private static final Log logger = LogFactory.getLog(UpdateLegendOrderAction.class); 

    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
    		// A request without the parameter changes nothing and still goes to the success
    		// forward.
    		if (request.getParameter("legendOrder") != null) {
    			ThemeLayer theme = (ThemeLayer) request.getSession().getAttribute("currentTheme");
    			// "TRUE", "false" or any other text all select descending (false), since the
    			// comparison is exact and case-sensitive.
    			theme.getLegend().setAscending(request.getParameter("legendOrder").equals("true"));
    		}
    	}
    	catch (Exception e) {
    		logger.error(e);
    	}
        finally {
        	// Because the return is in finally, exceptions from the session lookup or cast above
        	// are logged in the catch and then replaced by this forward.
        	return mapping.findForward("map.tools.themes.UpdateLegendOrder.success");
        }
    }
}
