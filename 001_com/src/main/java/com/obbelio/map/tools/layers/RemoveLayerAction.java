/*
 * Removes one entry from both the MapJ map and the workspace geoset, choosing among three cases by
 * how MapJ holds it. A theme with no MapJ layer of its own is taken out of its parent layer's
 * theme list. A theme layer that has its own MapJ layer is removed as a layer. A plain layer is
 * removed together with each theme whose parent it is, and with its table when that table is a
 * SelectionTable. The returned script asks the parent frame to refresh the map.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Removes a layer, or a theme, from the map and from the workspace geoset.
 */
public class RemoveLayerAction extends MapAction
{
    
    private static final Log log = LogFactory.getLog(RemoveLayerAction.class);
    
    private MapJ mapJ = null;
    
    @Override
    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response, MapWrapper mapWrapper) throws IOException, ServletException
    {
        StringBuffer script = new StringBuffer();
        try
        {
        	String baseHREF = request.getScheme()+"://"+request.getHeader("HOST")
            +request.getContextPath()+"/";
            
            String mapInstanceKey = request.getParameter("mapInstanceKey");
            String layer_ID = request.getParameter("layerID");
            // The layerID parameter is looked up in the geoset first; that entry's ID, turned into
            // a string with +"", is then the key for the MapJ layer, so both models must use the
            // same ID.
            LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layer_ID);

            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            MapJ mapJ = mapWrapper.getMapJ();
            Layers layers = mapJ.getLayers();
            FeatureLayer layer = (FeatureLayer)layers.get(li.getLayerID()+"");
           
            // A null result means MapJ has no layer under this ID, which the code takes to mean
            // the entry is a theme drawn inside its parent's feature layer.
            if(layer==null)
            {
            	// The entry is cast to ThemeLayer here; its MapJ theme is found on the parent
            	// feature layer's theme list under the theme's own ID string.
            	ThemeLayer themelayer = (ThemeLayer)li;
            	FeatureLayer layerParent=null;
            	layerParent = (FeatureLayer)layers.get(themelayer.getParent().getLayerID()+"");
            	
            	ThemeList themeList = layerParent.getThemeList();
            	Theme mapJTh = themeList.getTheme(themelayer.getLayerID()+"");
                themeList.remove(mapJTh);
                

                geoset.remove(themelayer);
            }else
            {
            	if(li instanceof ThemeLayer)
            	{
            		layers.remove(li.getLayerID()+"");

            		geoset.remove(li);
            	}else
            	{
		            // Child themes are collected first and removed from the geoset only after the
		            // loop, because removing them inside this index-based loop would shift later
		            // entries down and skip some.
		            LinkedList list = new LinkedList();
		            for(int i=0;i<geoset.size();i++)
					{
		            	LayerInterface tmpLi = geoset.layerAt(i);
		            	if(tmpLi instanceof ThemeLayer)
		            	{
		            		ThemeLayer themeLayer = (ThemeLayer)tmpLi;
		            		if(themeLayer.getParent().getLayerID()==li.getLayerID())
		            		{
		            			// A SymbolTheme child is removed from the MapJ layers by its ID;
		            			// any other child theme is removed from this layer's theme list.
		            			if(themeLayer instanceof SymbolTheme)
		            			{
		            				layers.remove(themeLayer.getLayerID()+"");
		            			}else
		            			{
			            			ThemeList tl = layer.getThemeList();
			                    	Theme mapJTh = tl.getTheme(themeLayer.getLayerID()+"");
			                        tl.remove(mapJTh);
		            			}
			                    list.add(themeLayer);
		            		}
		            	}
					}
		            layers.remove(li.getLayerID()+"");
		            Iterator it = list.iterator();
		            while(it.hasNext())
		            {
		            	geoset.remove((LayerInterface)it.next());
		            }
		            geoset.remove(li);
		
		            // The table named after the layer is dropped from the workspace only when it
		            // is a SelectionTable; any other table stays.
		            Table table = mapWrapper.getWorkspace().getTable(li.getName());
		            if (table instanceof SelectionTable)
		            {
		                mapWrapper.getWorkspace().removeTable(li.getName());
		            }
            	}
            }
            // Reached only if every step succeeded; on any exception the error is logged and an
            // empty script is returned, so the map is not refreshed.
            script.append("parent.refreshMap();");
        }
        catch (Exception e)
        {
            log.error(e);
        }
        return script.toString();
    }
 
    @Override
    protected String getHtmlHeader()
    {
        // The body's onload clears the parent frame's layersScriptLoading flag once this response
        // has loaded.
        return "<html>\r\n<head></head>\r\n<body onload='parent.layersScriptLoading=false'>";
    }
    
    @Override
    protected String getResponseContentType(HttpServletRequest request)
    {
        String userAgent = request.getHeader("User-Agent");
        String contentType = "text/html; charset=utf-8";
        // UTF-8 is the default; only a User-Agent containing "Mozilla/4." without "MSIE" gets
        // ISO-8859-1. For example "Mozilla/4.79 [en]" gets ISO-8859-1, while "Mozilla/4.0
        // (compatible; MSIE 6.0)" or a missing header gets UTF-8.
        if (userAgent != null && userAgent.indexOf("Mozilla/4.") != -1)
        {
            if (userAgent.indexOf("MSIE") == -1)
            {
                contentType = "text/html; charset=iso-8859-1";
            }
        }
        return contentType;
    }

    public static final String TRANSPARENT_OVERRIDE_THEME = "override0986325";
    public static final String TRANSPARENT_OVERRIDE_THEME_MIN = "overrideMin9876352";
    public static final String TRANSPARENT_OVERRIDE_THEME_MAX = "overrideMax075423";
}
