package com.obbelio.map.tools.themes;

import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapInstanceKey;
import com.obbelio.map.tools.themes.server.ThematicInfos;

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
 * Prepares the call to the new window allowing user to select a predefined style for the theme.
 * We update session attributes with either: pen, brush, symbol from current visual descriptor
 */
public class PrepareStyleSelectionAction extends Action {

    /** Defines the logger to use in this class */
    private static final Log log = LogFactory.getLog(PrepareStyleSelectionAction.class);

    public PrepareStyleSelectionAction() {
    }

    /**
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @throws IOException if an input/output error occurs
     * @throws ServletException if a servlet exception occurs
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        try {
            HttpSession session = request.getSession();
            ThematicInfos themeInfos = (ThematicInfos) request.getSession().getAttribute("thematicInfos");

            // gets the visual description (to obtain pen, brush or even symbol info)
            GetVisualDescriptionCommand cmd = new GetVisualDescriptionCommand((Locale) session.getAttribute("preferredLocale"));
            cmd.setTheme((ThemeLayer) session.getAttribute("currentTheme"));

            // check if parameter exist in order to check for Id
            if (request.getParameter("style") != null) {
                cmd.setId(Integer.parseInt(request.getParameter("style")));
            }

            // A line and a pen are both stored under the "_pen" key. When the description has
            // both, the pen overwrites the line.
            cmd.execute();
            VisualDescription vd = cmd.getVisualDescription();

            // set visual description into session attribute
            String key = new MapInstanceKey().toString();
            if (vd.getLine() != null) {
                session.setAttribute(key + "_pen", vd.getLine());
            }
            if (vd.getPen() != null) {
                session.setAttribute(key + "_pen", vd.getPen());
            }
            if (vd.getBrush() != null) {
                session.setAttribute(key + "_brush", vd.getBrush());
            }
            if (vd.getSymbol() != null) {
                session.setAttribute(key + "_symbol", vd.getSymbol());
            }

            String path = mapping.findForward("map.tools.themes.PrepareStyleSelection.success").getPath();
            // The resume URL is encoded as a single parameter so its own ? and & reach the style
            // window intact. It carries the same sequence id and the original query string,
            // including style. This lets ResumeStyleSelectionAction find these session attributes
            // and rebuild the same command.
            path = path + "?sequenceid=" + key +
                            "&action=" + URLEncoder.encode("/map.tools.themes.ResumeStyleSelection.do?sequenceid=" + key + "&" + request.getQueryString(),"utf-8") + 
                            "&target=_self" +
                            "&mapInstanceKey=" + themeInfos.getMapInstanceKey();

            // A redirect rather than a forward, so the browser itself loads the style page with
            // these parameters.
            return new ActionForward(path, true);
        } catch (Throwable e) {
            // Any failure, such as a missing thematicInfos or a non-numeric style, is logged and
            // rethrown as a ServletException.
            log.error(e);
            throw new ServletException(e);
        }
    }
}
