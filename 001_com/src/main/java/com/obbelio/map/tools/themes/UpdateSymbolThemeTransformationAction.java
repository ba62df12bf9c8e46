/*
 * Sets what the current symbol theme varies its symbol size by, passing the "varySize" request
 * parameter through unchanged.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.SymbolTheme;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateSymbolThemeTransformationAction extends Action {
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Without the parameter the theme is left as is; an empty string is still stored.
        if (request.getParameter("varySize") != null) {
            // With no try block, a missing "currentTheme" (NullPointerException) or one that is
            // not a SymbolTheme (ClassCastException) propagates out of execute to Struts.
            SymbolTheme st = (SymbolTheme) request.getSession().getAttribute("currentTheme");
            st.setVarySizeBy(request.getParameter("varySize"));
        }
        return mapping.findForward("map.tools.themes.UpdateSymbolThemeTransformation.success");
    }
}
