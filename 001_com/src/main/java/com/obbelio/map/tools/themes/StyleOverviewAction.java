package com.obbelio.map.tools.themes;

import com.obbelio.map.om.Pen;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Redirects to the style preview page with the selected visual description serialized into the
 * rendition parameter.
 */
public class StyleOverviewAction extends Action {

    /** Defines the logger to use in this class */
    private static final Log log = LogFactory.getLog(StyleOverviewAction.class);

    public StyleOverviewAction() {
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
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            // gets the command and prepare it
            HttpSession session = request.getSession();
            GetVisualDescriptionCommand cmd = new GetVisualDescriptionCommand((Locale) session.getAttribute("preferredLocale"));

            cmd.setTheme((ThemeLayer) request.getSession().getAttribute("currentTheme"));

            // check if parameter exist in order to check for Id
            if (request.getParameter("style") != null) {
                cmd.setId(Integer.parseInt(request.getParameter("style")));
            }

            // gets the visual description
            cmd.execute();

            String path = mapping.findForward("map.tools.themes.StyleOverview.success").getPath();
            VisualDescription vd = cmd.getVisualDescription();
            // a brush without pen gets a default pen with pattern 0
            if ((vd.getBrush() != null) && (vd.getPen() == null)) {
                Pen pen = new Pen();
                pen.setPattern(0);
                vd.setPen(pen);
            }
            // The description text is URL-encoded so it travels as one parameter. The request's
            // own query string is passed on unchanged after it.
            path = path + "?rendition=" + URLEncoder.encode(vd.toString(),"utf-8") + "&" + request.getQueryString();
            return new ActionForward(path, true);
        } catch (Exception e) {
            // On any failure, such as a non-numeric style, the error is only logged and null is
            // returned, so Struts performs no forward.
            log.error(e);
        }
        return null;
    }
}
