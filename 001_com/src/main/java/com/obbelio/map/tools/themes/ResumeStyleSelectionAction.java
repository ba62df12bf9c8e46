package com.obbelio.map.tools.themes;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangeElementVisualDescriptionBuilder;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.tools.themes.server.ThematicInfos;

import java.io.IOException;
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
 * Applies the style picked in the popup to the current theme. It uses the session attributes
 * stored under sequenceid by PrepareStyleSelectionAction, then closes the popup.
 */
public class ResumeStyleSelectionAction extends Action {

    /** Defines the logger to use in this class */
    private static final Log log = LogFactory.getLog(ResumeStyleSelectionAction.class);

    public ResumeStyleSelectionAction() {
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

            // gets the command and prepare it
            GetVisualDescriptionCommand cmd = new GetVisualDescriptionCommand((Locale) session.getAttribute("preferredLocale"));
            ThematicInfos themeInfos = (ThematicInfos) session.getAttribute("thematicInfos");

            ThemeLayer theme = (ThemeLayer) session.getAttribute("currentTheme");
            cmd.setTheme(theme);

            // check if parameter exist in order to check for Id
            if (request.getParameter("style") != null) {
                cmd.setId(Integer.parseInt(request.getParameter("style")));
            }

            cmd.execute();
            VisualDescription vd = cmd.getVisualDescription();

            // retrieve previous style modifications done by user
            String key = request.getParameter("sequenceid");
            // If the description has a line, only the color, thickness and pattern of the stored
            // pen are copied into it; otherwise the stored pen replaces the pen outright. Each
            // attribute is removed once applied, so a later resume with the same id does not apply
            // it again.
            if (session.getAttribute(key + "_pen") != null) {
                if (vd.getLine() == null) {
                    vd.setPen((Pen) session.getAttribute(key + "_pen"));
                } else {
                    vd.getLine().setColor(((Pen) session.getAttribute(key + "_pen")).getColor());
                    vd.getLine().setThickness(((Pen) session.getAttribute(key + "_pen")).getThickness());
                    vd.getLine().setPattern(((Pen) session.getAttribute(key + "_pen")).getPattern());
                }
                session.removeAttribute(key + "_pen");
            }
            if (session.getAttribute(key + "_brush") != null) {
                vd.setBrush((Brush) session.getAttribute(key + "_brush"));
                session.removeAttribute(key + "_brush");
            }
            if (session.getAttribute(key + "_symbol") != null) {
                Symbol symbol = (Symbol) session.getAttribute(key + "_symbol");
                vd.setSymbol(symbol);
                // For graduated symbols, id 1 takes the chosen size as the new maximum. Any other
                // id becomes the inflection symbol, resized to the current maximum. It also
                // updates the inflection description when one is active.
                if (theme instanceof GradSymbol) {
                    // symbol at max value
                    if (cmd.getId() == 1) {
                        ((GradSymbol) theme).setMaxSize(vd.getSymbol().getSize());
                    } // symbol at min or inflect value
                    else {
                        // size has to be equal to max value...
                        symbol.setSize((int) ((GradSymbol) theme).getMaxSize());
                        ((GradSymbol) theme).setInflectSymbol(symbol);
                        if (((GradSymbol) theme).getInflectVisualDescription() != null) {
                            ((GradSymbol) theme).getInflectVisualDescription().setSymbol(symbol);
                        }
                    }
                }
                session.removeAttribute(key + "_symbol");
            }

            // Ranged themes spread the change across their range elements. Bar and pie chart
            // themes instead have the brush at the selected index replaced by the chosen one, at
            // the same position.
            if (theme instanceof RangedTheme) {
                RangedTheme ranged = (RangedTheme) theme;
                RangesSet ranges = ranged.getRanges();

                // must retrieve active rangeelement
                RangeElement[] RE = ranges.getRangeElements();
                // For "color" ranges, picking the first or last element recolours every range as a
                // gradient between the two end colors, one of which is the newly chosen one.
                int lastActiveRE = RE.length - 1;
                int firstActiveRE = 0;
                if (themeInfos.getRangesType().equals("color") && (cmd.getId() == firstActiveRE || cmd.getId() == lastActiveRE)) {
                    if (cmd.getId() == firstActiveRE) // this the RangeStart
                    {
                        new RangeElementVisualDescriptionBuilder().updateVisualDescription(RE, RE[cmd.getId()].getVisualDescription().getColor(), RE[lastActiveRE].getVisualDescription().getColor());
                    } else // this the RangeEnd
                    {
                        new RangeElementVisualDescriptionBuilder().updateVisualDescription(RE, RE[firstActiveRE].getVisualDescription().getColor(), RE[cmd.getId()].getVisualDescription().getColor());
                    }
                } else {
                    //determinate first and last not null
                    int first = -1;
                    // Otherwise the ends are the first and last ranges that hold features. If no
                    // range holds features, both stay -1 and no id can match.
                    int last = -1;
                    for (int i = 0; i < RE.length; i++) {
                        if (RE[i].getNbrFeature() > 0) {
                            if (first == -1) {
                                first = i;
                            }
                            last = i;
                        }
                    }
                    // Only ranges drawn with symbols have a size to spread; region ranges have none.
                    if ((cmd.getId() == first || cmd.getId() == last) && RE[cmd.getId()].getVisualDescription().getSymbol() != null) {
                        new RangeElementVisualDescriptionBuilder().updateVisualDescriptionSize(RE, 1, "size");
                    }
                }
                // if the selected rangeelement has a symbol, use it to update the other visualdescriptors
                if (RE[cmd.getId()].getVisualDescription().getSymbol() != null) {
                    // Each element gets its own clone of the chosen symbol, so no instance is
                    // shared. "color" ranges keep each element's color and other types keep each
                    // element's size. Every element must already have a symbol here.
                    Symbol s1 = RE[cmd.getId()].getVisualDescription().getSymbol(); // that one is gotten from predefined style
                    for (int i = 0; i < RE.length; i++) {
                        Symbol s2 = RE[i].getVisualDescription().getSymbol(); // that one is the active one, only take size if not "color" themetype
                        Symbol s3 = (Symbol) s1.clone();
                        if (themeInfos.getRangesType().equals("color")) {
                            s3.setColor(s2.getColor());
                        } else {
                            s3.setSize(s2.getSize());
                        }
                        RE[i].getVisualDescription().setSymbol(s3);
                        log.debug(" size=" + RE[i].getVisualDescription().getSymbol().getSize());
                    }
                }
            } else if (theme instanceof BarChartTheme || theme instanceof PieChartTheme) {
                ((SymbolTheme) theme).removeStyleBrushAt(cmd.getId());
                ((SymbolTheme) theme).addStyleBrushAt(cmd.getId(), vd.getBrush());
            }
        } catch (Exception e) {
            log.error(e);
            throw new ServletException(e);
        }
        // This runs only when the style was applied, so the popup then refreshes its
        // opener and closes itself. Returning null tells Struts the response is already
        // written.
        response.getWriter().println("<html><head><title></title></head><body><script>window.opener.refresh();window.close();</script></body></html>");
        return null;
    }
}
