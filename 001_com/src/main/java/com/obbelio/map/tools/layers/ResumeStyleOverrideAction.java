/*
 * Turns the pen, brush and symbol left in the session for one map instance and layer into a single
 * VisualDescription. It stores that as the "styleOverride" session attribute and clears the three
 * per-layer entries. For line geometry the pen also yields a Line. The returned script points the
 * opener window's sampleImage at the style overview image for that description and closes the
 * popup, or only closes it if the description could not be built.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.obbelio.map.util.MapJUtil;
import com.zalberio.dp.Geometry;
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
 * Builds a style override from the pen, brush and symbol kept in the session for a layer,
 * stores it as "styleOverride" and returns a script that refreshes the sample image of the opener window.
 */
public class ResumeStyleOverrideAction extends MapAction
{
    
    private static final Log log = LogFactory.getLog(ResumeStyleOverrideAction.class);
    
    @Override
    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response, MapWrapper mapWrapper) throws IOException, ServletException
    {
    	StringBuffer sb = new StringBuffer();
		String mapInstanceKey = request.getParameter("mapInstanceKey");
		String layerID = request.getParameter("layerID");
		VisualDescription vd=null;
        try
        {
		    // Gain access to the session.
		    HttpSession session = request.getSession();
		    MapJ mapJ = mapWrapper.getMapJ();
		    FeatureLayer layer = (FeatureLayer)mapJ.getLayers().get(layerID);
		    LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
		    // The geometry type, worked out from the layer's workspace table and MapJ layer,
		    // decides below whether the pen also yields a Line.
		    int geom=MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(li.getName()), layer);
	
            // Keys are the map instance key joined to the layer ID plus a suffix, e.g. "m1" and
            // "7" give "m17_pen", "m17_brush" and "m17_symbol"; any of the three may be missing
            // and is then null.
            String key = mapInstanceKey + layerID;
            Pen pen = (Pen)session.getAttribute(key+"_pen");
            Brush brush = (Brush)session.getAttribute(key+"_brush");
		    Symbol symbol = (Symbol)session.getAttribute(key+"_symbol");
            // Each removal has its own try, so one failing does not stop the other entries from
            // being cleared.
            try
            {
                session.removeAttribute(key+"_pen");
            }
            catch(Exception ignore)
            {
            }
		    try
		    {
		    	session.removeAttribute(key+"_brush");
		    }
		    catch(Exception ignore)
		    {
		    }
		    try
		    {
		    	session.removeAttribute(key+"_symbol");
		    }
		    catch(Exception ignore)
		    {
		    }
		    Line line=null;
		    // Only line geometry with a pen gets a Line, made from the pen's thickness, pattern
		    // and colour; for other geometry or no pen, line stays null.
		    if(Geometry.TYPE_LINE==geom&&pen!=null)
		    {
		    	line = new Line(pen.getThickness(),pen.getPattern(),pen.getColor());
		    }
		    // Built even when brush, pen and symbol are all null, so vd is null only when an
		    // exception came before this line.
		    vd = new VisualDescription(brush,line,pen,symbol);
	        session.setAttribute("styleOverride",vd);
        }
        catch (Exception e)
        {
            log.error(e);
        }
		
		// A failure before the description was built leaves vd null, and the popup just closes
		// without touching the sample image.
		if (vd == null)
		{
		    return "window.close();";
		}
		
		/* The samples view servlet */
		String baseHREF = request.getScheme()+"://"+request.getHeader("HOST")
            +request.getContextPath()+"/";
		
		// The timestamp in refresh gives each request a new URL so the image is loaded again; the
		// description's string form is URL-encoded as the rendition.
		sb.append("window.opener.document.sampleImage.src='"+ baseHREF+
		    "map.graphics.samples.StyleOverviewImage.do?refresh="+System.currentTimeMillis()+"&w=30&h=30&rendition="+URLEncoder.encode(vd.toString(),"utf-8")+"';window.close();");
    	return sb.toString();
    }

    @Override
    protected String getResponseContentType(HttpServletRequest request)
    {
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
