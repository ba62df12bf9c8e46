/*
 * Maps the targetPage parameter to one of four configured forwards and redirects there, passing
 * mapInstanceKey and layerID on in the query string.
 */
package com.obbelio.map.tools.layers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Redirects to the layer options page chosen by the "targetPage" parameter.
 */
public class UpdateLayerOptionsAction extends Action
{
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) throws IOException, ServletException
    {
    	String path = "";
        
        String targetPage = request.getParameter("targetPage");
        String mapInstanceKey = request.getParameter("mapInstanceKey");
        String layerID=request.getParameter("layerID");
        
        // Matching ignores case, so "GOLABEL" also picks the label page; targetPage must be
        // present, since its method is called directly. Any other value falls through to the
        // submit forward.
        if(targetPage.equalsIgnoreCase("goLabel"))
        {
        	path =  mapping.findForward("/map.tools.layers.goLabel").getPath();
        }
        else if(targetPage.equalsIgnoreCase("goThematic"))
        {
        	path =  mapping.findForward("/map.tools.layers.goThematic").getPath();
        }
        else if(targetPage.equalsIgnoreCase("goDisplay"))
        {
        	path =  mapping.findForward("/map.tools.layers.goDisplay").getPath();
        }
        else
        {
        	path =  mapping.findForward("/map.tools.layers.goSubmit").getPath();
        }
        path+="?mapInstanceKey="+mapInstanceKey+"&layerID="+layerID;
        // The true flag makes this a redirect, so the browser sends a new request with the
        // appended query, e.g. "?mapInstanceKey=m1&layerID=7".
        return new ActionForward(path,true);
    }
}
