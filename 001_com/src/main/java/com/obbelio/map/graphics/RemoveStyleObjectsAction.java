/*
 * Ends a style-editing dialog by resolving the temporary brush, pen, symbol and font kept in the
 * session under a sequence id. On "ok" the temporary objects are copied over the permanent keys
 * and then removed; otherwise they are only removed and the configured cancel forward replaces the
 * requested action. Either way the target is decoded, checked to be a local path and redirected to
 * with the sequence id appended.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RemoveStyleObjectsAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String sequenceid = request.getParameter("sequenceid");
        String action = request.getParameter("action");
        request.getParameter("target");
        String buttonAction = request.getParameter("buttonAction");

        // A request without buttonAction throws NullPointerException here. Copying must come
        // before removal, which deletes the temporary keys.
        if (buttonAction.equals("ok")) {
            // if action OK copy session objects to permanent
            copyObject(request, sequenceid);
            // remove session temp objects
            removeObject(request, sequenceid);
        } else {
            // just remove session temp objects
            removeObject(request, sequenceid);
            action = mapping.findForward("map.graphics.RemoveStyleObjects.cancel").getPath();
        }

        return getActionForward(action, sequenceid);
    }

    /**
     * Only temporary objects that exist overwrite permanent ones, so a missing one leaves the
     * earlier permanent value; an attribute of another type fails the cast.
     */
    public void copyObject(HttpServletRequest request, String sequenceid) {
        Brush brush = (Brush) request.getSession().getAttribute(sequenceid + "_temp_brush");
        Pen pen = (Pen) request.getSession().getAttribute(sequenceid + "_temp_pen");
        Symbol symbol = (Symbol) request.getSession().getAttribute(sequenceid + "_temp_symbol");
        Font font = (Font) request.getSession().getAttribute(sequenceid + "_temp_font");

        if (brush != null) request.getSession().setAttribute(sequenceid + "_brush", brush);
        if (pen != null) request.getSession().setAttribute(sequenceid + "_pen", pen);
        if (symbol != null) request.getSession().setAttribute(sequenceid + "_symbol", symbol);
        if (font != null) request.getSession().setAttribute(sequenceid + "_font", font);
    }

    public void removeObject(HttpServletRequest request, String sequenceid) {
        request.getSession().removeAttribute(sequenceid + "_temp_brush");
        request.getSession().removeAttribute(sequenceid + "_temp_pen");
        request.getSession().removeAttribute(sequenceid + "_temp_symbol");
        request.getSession().removeAttribute(sequenceid + "_temp_font");
        // Also drops the session-wide css attribute, which is not tied to the sequence id.
        request.getSession().removeAttribute("css");
    }

    public ActionForward getActionForward(String action, String sequenceid) throws UnsupportedEncodingException {
        // Example: /map/show.do becomes /map/show.do?sequenceid=7 and /map/show.do?a=1 gets
        // &sequenceid=7, sent as a redirect; a path failing isLocalPath throws
        // IllegalArgumentException.
        String path = URLDecoder.decode(action, "utf-8");
        if (!isLocalPath(path)) {
            throw new IllegalArgumentException("action");
        }
        String c = "&";
        if (path.indexOf("?") == -1) c = "?";
        path = path + c + "sequenceid=" + sequenceid;
        return new ActionForward(path, true);
    }

    private static boolean isLocalPath(String path) {
        if (path.length() == 0) return true;
        if (path.charAt(0) <= ' ' || path.startsWith("//") || path.startsWith("/\\") || path.startsWith("\\")) return false;
        int colon = path.indexOf(':');
        if (colon == -1) return true;
        int slash = path.indexOf('/');
        int query = path.indexOf('?');
        return (slash != -1 && slash < colon) || (query != -1 && query < colon);
    }

}
