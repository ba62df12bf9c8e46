package com.obbelio.map.tools.themes;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;

import java.awt.Color;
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

/**
 * For GradSymbolTheme, either define or not an inflection symbol
 */
public class UpdateGradSymbolNegativeAction extends Action {

    /** Defines the logger to use in this class */
    private static final Log log = LogFactory.getLog(UpdateGradSymbolNegativeAction.class);

    public UpdateGradSymbolNegativeAction() {
    }

    /**
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @throws IOException if an input/output error occurs
     * @throws ServletException if a servlet exception occurs
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            Object theme = request.getSession().getAttribute("currentTheme");
            // Other theme types, and inflect values other than true or false, leave the theme
            // unchanged.
            if (theme instanceof GradSymbol) {
                GradSymbol grad = (GradSymbol) theme;
                // define a new inflection symbol
                if (request.getParameter("inflect") != null && request.getParameter("inflect").equalsIgnoreCase("true")) {
                    // default symbol will have color blue
                    if (grad.getInflectSymbol() == null) {
                        // A new inflection symbol is a blue clone of the main symbol, made only
                        // when none exists. An earlier one is kept with its color and size.
                        Symbol inflectSymbol = (Symbol) grad.getVisualDescription().getSymbol().clone();
                        inflectSymbol.setColor(Color.blue.getRGB());
                        grad.setInflectSymbol(inflectSymbol);
                    }
                    grad.setInflectVisualDescription(new VisualDescription(null, null, null, grad.getInflectSymbol()));
                } // just remove eventual inflection symbol, do not modify inflect symbol
                else if (request.getParameter("inflect") != null && request.getParameter("inflect").equalsIgnoreCase("false")) {
                    // Only the description is dropped and the inflection symbol stays, so turning
                    // inflection back on reuses it.
                    grad.setInflectVisualDescription(null);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, and the success forward is still returned.
            log.error(e);
        }
        return mapping.findForward("map.tools.themes.UpdateGradSymbolNegative.success");
    }
}
