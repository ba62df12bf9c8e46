/*
 * Sets the maximum size of the bar chart theme stored in the session as "currentTheme" from the
 * "barchart.height" request parameter. It then forwards to the height success mapping.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.BarChartTheme;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateBarChartHeightAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // If the parameter is absent, the theme is left unchanged and the same success forward is
        // still returned.
        if (request.getParameter("barchart.height") != null) {
            BarChartTheme bct = (BarChartTheme) request.getSession().getAttribute("currentTheme");
            // A value such as "40" becomes 40.0. Non-numeric text makes parseDouble throw
            // NumberFormatException, which leaves execute uncaught.
            bct.setMaxSize(Double.parseDouble(request.getParameter("barchart.height")));
        }
        return mapping.findForward("map.tools.themes.UpdateBarChartHeight.success");
    }
}
