/*
 * Reads back the annotation font and symbol that ModifyStyleAction left in the session under the
 * prefix passed as sequenceid, and removes them. It then redirects to the resume page with the
 * workspace key and both styles as URL-encoded query parameters. For each of font and symbol, an
 * edited value, when present, replaces the current one; otherwise the current value is sent as it
 * was stored.
 */
package com.obbelio.map.tools.annotation;

import com.obbelio.map.om.Font;
import com.obbelio.map.om.Symbol;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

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
 * Takes the annotation font and symbol back from the session and redirects with them.
 */
public class ResumeStyleAction extends Action {
  /** Logger */
  static final private Log log = LogFactory.getLog(ResumeStyleAction.class);
  
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    new StringBuffer();
    String key = request.getParameter("sequenceid");

    try {
        Font font = null;
        Symbol symbol = null;
        Font currentFont = null;
        Symbol currentSymbol = null;
        HttpSession session = request.getSession();
        // The current value is always removed. The edited value is removed only when it exists,
        // and then it takes the place of the current one.
        font = (Font) session.getAttribute(key + "_font");
        currentFont = (Font) session.getAttribute(key + "_current_font");
        session.removeAttribute(key + "_current_font");
        if (font != null) {
          currentFont = font;
          session.removeAttribute(key + "_font");
        }

        symbol = (Symbol) session.getAttribute(key + "_symbol");
        currentSymbol = (Symbol) session.getAttribute(key + "_current_symbol");
        session.removeAttribute(key + "_current_symbol");
        if (symbol != null) {
          currentSymbol = symbol;
          session.removeAttribute(key + "_symbol");
        }

        // get the success path :
        String path = mapping.findForward("ui/base/edit/design/tools/resume.success").getPath();
        // For sequenceid "W_annotation_" the first '_' token is "W", the workspace key that
        // ModifyStyleAction built the prefix from.
        StringTokenizer st = new StringTokenizer(key, "_");
        path = path + "?workspaceKey=" + st.nextToken();
        // If either style is absent from the session, the toString call throws and the request
        // ends in a ServletException.
        path = path + "&symbol=" + URLEncoder.encode(currentSymbol.toString(false), "UTF-8");
        path = path + "&font=" + URLEncoder.encode(currentFont.toString(), "UTF-8");
        ActionForward actionForward = new ActionForward(path, true);  // redirect
        return actionForward;
      } catch (Throwable e) {
        log.error("", e);
        throw new ServletException(e);
      }
  }
}
