/*
 * Sets where the current symbol theme places its symbol by turning a numeric
 * "symboltheme.position" parameter into a position label. The nine codes form a 3×3 grid read row
 * by row, and the chosen label is stored as a plain string on the SymbolTheme. Errors are logged,
 * and the success forward is returned in every case.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.SymbolTheme;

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

public class UpdateSymbolThemePositionAction extends Action {

    private static final Log log = LogFactory.getLog(UpdateSymbolThemePositionAction.class);
    
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	try {
	        if (request.getParameter("symboltheme.position") != null) {
	        	
	        	// The instanceof check skips the update without error when the session's current
	        	// theme is absent or of another kind.
	        	if(request.getSession().getAttribute("currentTheme") instanceof SymbolTheme){
	        		SymbolTheme sth = (SymbolTheme) request.getSession().getAttribute("currentTheme");
	        		// A non-integer value throws NumberFormatException, which is logged, leaving
	        		// the position unchanged.
	        		int position= Integer.parseInt(request.getParameter("symboltheme.position"));
	        		//case of left above
	        		if (position == 1)
	        			sth.setPosition("Left Above");
	        		else if(position == 2)
	        			sth.setPosition("Center Above");
	        		else if(position == 3)
	        			sth.setPosition("right Above");
	        		else if (position == 4)
	        			sth.setPosition("Left Center");
	        		else if(position == 5)
	        			sth.setPosition("Center Center");
	        		else if(position == 6)
	        			sth.setPosition("right Center");
	        		else if (position == 7)
	        			sth.setPosition("Left Below");
	        		else if(position == 8)
	        			sth.setPosition("Center Below");
	        		else if(position == 9)
	        			sth.setPosition("right Below");
	        	}
	        }
    	}
    	catch (Exception e) {
    		log.error(e);
    	}
        finally {
        	// Returned from finally, so this forward is used even after a logged error.
        	return mapping.findForward("map.tools.themes.UpdateSymbolThemePosition.success");
        }
    }
}
