/*
 * Moves a label font left in the session for one map instance and layer into the shared
 * "fontStyle" session attribute, then answers a popup window with a script. When a font was found,
 * the script points the opener's sampleImage at the style overview image for that font and closes
 * the popup; otherwise it only closes the popup.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.om.Font;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.obbelio.map.util.MapJUtil;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Moves the label font kept in the session for a layer to the "fontStyle" attribute
 * and returns a script that refreshes the sample image of the opener window.
 */
public class ResumeLabelStyleAction extends MapAction
{
    
    private static final Log log = LogFactory.getLog(ResumeLabelStyleAction.class);
    
    @Override
    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response, MapWrapper mapWrapper) throws IOException, ServletException
    {
    	StringBuffer sb = new StringBuffer();
		String mapInstanceKey = request.getParameter("mapInstanceKey");
		String layerID = request.getParameter("layerID");
		
		Font font = null;
        try
        {
		    // Gain access to the session.
		    HttpSession session = request.getSession();
		    
		    
		    MapJ mapJ = mapWrapper.getMapJ();
		    FeatureLayer layer = (FeatureLayer)mapJ.getLayers().get(layerID);
		    LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
		    MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(li.getName()), layer);
	
            // The session key is the map instance key joined directly to the layer ID, e.g. "m1"
            // and "7" give "m17_font".
            String key = mapInstanceKey + layerID;
            font = (Font)session.getAttribute(key+"_font");
            try
            {
                // The per-layer entry is removed once read, so a later call for the same layer
                // finds no font unless one is stored again.
                session.removeAttribute(key+"_font");
            }
            catch(Exception ignore)
            {
            }
	        // Set even when font is null; in the servlet API a null value removes the fontStyle
	        // attribute.
	        session.setAttribute("fontStyle",font);
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown layer ID, is logged; font stays null unless it was
            // already read, and the popup then just closes.
            log.error(e);
        }
		
		/* The samples view servlet */
		String baseHREF = request.getScheme()+"://"+request.getHeader("HOST")
            +request.getContextPath()+"/";
		
		if (font != null)
		{
		    // The refresh parameter takes the current time so each request has a new URL and the
		    // image is fetched again; the font's string form is URL-encoded as the rendition.
		    sb.append("window.opener.document.sampleImage.src='"+ baseHREF+
		        "map.graphics.samples.StyleOverviewImage.do?refresh="+System.currentTimeMillis()+"&w=30&h=30&rendition="+URLEncoder.encode(font.toString(),"utf-8")+"';window.close();");
		}
		else
		{
		    sb.append("window.close();");
		}
    	return sb.toString();
    }

    @Override
    protected String getResponseContentType(HttpServletRequest request)
    {
        // ISO-8859-1 only for "Mozilla/4." agents that are not MSIE; any other agent, or none,
        // gets UTF-8.
        String userAgent = request.getHeader("User-Agent");
        String contentType = "text/html; charset=utf-8";
        if (userAgent != null && userAgent.indexOf("Mozilla/4.") != -1)
        {
            if (userAgent.indexOf("MSIE") == -1)
            {
                contentType = "text/html; charset=iso-8859-1";
            }
        }
        return contentType;
    }    
}
