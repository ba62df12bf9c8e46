/*
 * Answers with a small script that finds which of its parent's frames holds this response, then
 * calls toolbars.refreshMap() on the frame just before it, so a hidden frame can make the map
 * frame redraw. Returning null tells Struts the response is already written and no forward
 * follows.
 */
package com.obbelio.map.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Action permettant de rafrachir un fram masque depuis un iframe deleguee et ne devrant pas etre vue par l'utilisateur.
 * </p>
 */
public class EmbedRefreshMapAction extends Action implements ServerProtocolString {

    /**
     * 
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        PrintWriter out = response.getWriter();
        out.println("<script>");
        out.println("var frameIndex=0;");
        // Each parent frame is compared with window to find this frame's index. The last match is
        // kept, and the index stays 0 if none matches.
        out.println("for(var i=0;i<parent.frames.length;i++){");
        out.println("if(parent.frames[i]==window)");
        out.println("frameIndex = i;");
        out.println("}");
        out.println("parent.frames[frameIndex-1].toolbars.refreshMap();");
        out.println("</script>");

        return null;
    }
}
