/*
 * Sets the maximum size of the current pie-chart theme from the "piechart.diameter" request
 * parameter, then forwards to the success page.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.PieChartTheme;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdatePieChartDiameterAction extends Action {
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // There is no try block here, so failures propagate out of execute to Struts instead of
        // being logged; a session theme that is not a PieChartTheme throws ClassCastException on
        // the cast below.
        if (request.getParameter("piechart.diameter") != null) {
            // Retrieve the theme
            PieChartTheme pct = (PieChartTheme) request.getSession().getAttribute("currentTheme");
            // Double.parseDouble ignores locale, so "12.5" gives 12.5 while "12,5" throws
            // NumberFormatException.
            pct.setMaxSize(Double.parseDouble(request.getParameter("piechart.diameter")));
        }

        return mapping.findForward("map.tools.themes.UpdatePieChartDiameter.success");
    }
}
