/*
 * Sets the selectable flag of one table layer both in the workspace geoset and on the MapJ feature
 * layer with the same ID, so the two models agree. Entries that are not TableLayers are left
 * unchanged, and the response script is empty.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Updates the selectable flag of a table layer and of its MapJ feature layer.
 */
public class SelectableUpdateAction extends MapAction
{

    @Override
    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response, MapWrapper mapWrapper) throws IOException, ServletException
    {
    	String layer_ID = request.getParameter("layerID");
    	// Boolean.valueOf is true only for "true" in any case; a missing or other value makes the
    	// layer unselectable.
    	boolean selectable = Boolean.valueOf(request.getParameter("selectable")).booleanValue();
	    
		LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layer_ID);
		if (li instanceof TableLayer) {
			((TableLayer) li).setSelectable(selectable);
			MapJ mapJ = mapWrapper.getMapJ();
			Layers layers = mapJ.getLayers();

			// The MapJ layer is found by the geoset entry's ID as a string; this method catches no
			// exceptions, so any raised here reach the caller.
			FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
			layer.setSelectable(selectable);
		}
    	
    	
        return "";
    }


    @Override
    protected String getHtmlHeader()
    {
        // The onload handler clears the parent frame's layersScriptLoading flag once the empty
        // response has loaded.
        return "<html>\r\n<head></head>\r\n<body onload='parent.layersScriptLoading=false'>";
    }  
    
    @Override
    protected String getResponseContentType(HttpServletRequest request)
    {
        String userAgent = request.getHeader("User-Agent");
        String contentType = "text/html; charset=utf-8";
        // ISO-8859-1 only for agents with "Mozilla/4." and no "MSIE"; all others get UTF-8.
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
