/*
 * Chooses which style rendition page to open for a sequenceid and redirects to it. It first stores
 * the CSS location in the session. It then looks up the brush, pen, symbol and font objects saved
 * under that sequenceid and takes the forward for the first one found, checked in that order. If
 * none of them exists it uses the error forward. The redirect carries sequenceid, action and
 * target as encoded query parameters.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.navigator.NavigatorLocations;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class StyleSelectorInitAction extends Action {
    public ActionForward execute(ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response)
            throws java.io.IOException, javax.servlet.ServletException {

    
    String sequenceid = request.getParameter("sequenceid");
    String action = request.getParameter("action");
    String target = request.getParameter("target");
    
    String cssPath = NavigatorLocations.getCssLocation(request);
    
    request.getSession().setAttribute("css",  cssPath);
    
    Brush brush = (Brush)request.getSession().getAttribute(sequenceid + "_brush");
    Pen pen = (Pen)request.getSession().getAttribute(sequenceid + "_pen");
    Symbol symbol = (Symbol)request.getSession().getAttribute(sequenceid + "_symbol");
    Font font = (Font)request.getSession().getAttribute(sequenceid + "_font");
   
    String path = "";
    
    // The brush is checked before the pen, so a session holding both, as the "region" test type
    // stores, opens the region page rather than the pen page.
    if (brush != null)
        path = mapping.findForward("map.graphics.RegionRendition").getPath();
    else if (pen != null)
        path = mapping.findForward("map.graphics.PenRendition").getPath();
    else if (symbol != null)
        path = mapping.findForward("map.graphics.SymbolRendition").getPath();
    else if (font != null)
        path = mapping.findForward("map.graphics.FontRendition").getPath();
    else
        path = mapping.findForward("map.graphics.error").getPath();
    

    
    // This appends to the forward path with "&". A null sequenceid or target is sent as "null",
    // while a null action makes URLEncoder.encode throw.
    path = path + "&sequenceid=" + URLEncoder.encode(String.valueOf(sequenceid), "utf-8") + "&action=" + URLEncoder.encode(action, "utf-8") + "&target=" + URLEncoder.encode(String.valueOf(target), "utf-8");
    //
    // create a redirect forward carrying the extra parameters
    //
    return new ActionForward(path, true); 
}
}
