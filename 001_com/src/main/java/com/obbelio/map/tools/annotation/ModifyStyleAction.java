/*
 * Takes a font and a symbol description from the request, parses each into its object form and
 * keeps both in the session, then redirects the browser to the shared modify page. Every session
 * key starts with the workspace key plus "_annotation_", and that same prefix is sent as the
 * sequenceid so the next page can reach these entries.
 */
package com.obbelio.map.tools.annotation;

import com.obbelio.map.om.Font;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.parser.wor.AbstractStatement;
import com.obbelio.map.server.ServerProtocolString;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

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
 * Stores the annotation font and symbol in the session and redirects to the style editor.
 */
public class ModifyStyleAction extends Action implements ServerProtocolString {
  static final private Log log = LogFactory.getLog(ModifyStyleAction.class);
  
  public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
        HttpSession session = request.getSession();

        String workspaceKey = request.getParameter("workspaceKey");
        String annotationAction = request.getParameter("annotationAction");
        String target = request.getParameter("target");
        // With workspaceKey "w1" the font lands under "w1_annotation__current_font", with two
        // underscores because each suffix also starts with one; a missing workspaceKey gives the
        // prefix "null_annotation_".
        String key = workspaceKey + "_annotation_";
        // All four entries are cleared first so nothing from an earlier edit of the same workspace
        // survives whichever branch below runs.
        session.removeAttribute(key + "_current_font");
        session.removeAttribute(key + "_font");
        session.removeAttribute(key + "_current_symbol");
        session.removeAttribute(key + "_symbol");

        String style = request.getParameter("font");
        // A missing font or symbol parameter makes the StringReader constructor throw, which ends
        // in the ServletException below.
        Font font = AbstractStatement.parseFont(new StringReader(style));
        session.setAttribute(key + "_current_font", font);

        style = request.getParameter("symbol");
        Symbol symbol = AbstractStatement.parseSymbol(new StringReader(style));
        session.setAttribute(key + "_current_symbol", symbol);
        // Any value other than "font" (ignoring case) picks the symbol; a missing annotationAction
        // throws here.
        if (annotationAction.equalsIgnoreCase("font")) {
          session.setAttribute(key + "_font", font);
        } else {
          session.setAttribute(key + "_symbol", symbol);
        }

        String base = request.getScheme() + "://"+ request.getHeader("HOST") + request.getContextPath();
        String path = mapping.findForward("ui/base/edit/design/tools/modify.success").getPath();
        // The resume action is URL-encoded because it travels as a query value.
        path = base + path + "?sequenceid=" + key + "&action=" + URLEncoder.encode("/ui/base/edit/design/tools/annotation/ResumeStyle.do", "utf-8") + "&target=" + target;
        ActionForward actionForward = new ActionForward(path, true); // path,true => redirect
        return actionForward;
    } catch (Throwable e) {
      log.error("", e);
      throw new ServletException(e);
    }
  }
}
