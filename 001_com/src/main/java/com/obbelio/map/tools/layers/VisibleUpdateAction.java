/*
 * Shows or hides one geoset entry and carries the change into MapJ. For an entry with its own MapJ
 * layer only the geoset flag is set here; for a theme found only in its parent's theme list, that
 * theme is also enabled or disabled. Table layers also get a display status derived from the new
 * visibility. Afterwards the transparent override check runs on the affected feature layer, and an
 * "update" event is dispatched for the workspace key. The returned script redraws the base map
 * layer in the parent frame.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.map.tools.MapAction;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.ThemeList;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Updates the visibility of a layer or theme and returns a script that redraws the map.
 */
public class VisibleUpdateAction extends MapAction
{
    
    private static final Log log = LogFactory.getLog(VisibleUpdateAction.class);
    
    @Override
    public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response, MapWrapper mapWrapper) throws IOException, ServletException
    {
        final StringBuffer sb = new StringBuffer();
        try
        {
            final String layer_ID = request.getParameter("layerID");
            // Only "true" in any case shows the entry; a missing or other value hides it.
            final boolean visible = Boolean.valueOf(request.getParameter("visible")).booleanValue();
            final Workspace workspace = mapWrapper.getWorkspace();
            final LayerInterface li = workspace.getGeoset().findLayerByID(layer_ID);
            // The geoset flag is set before the display status is worked out, so isVisible below
            // sees the new value.
            li.setVisible(visible);

            if (li instanceof TableLayer)
            {
                TableLayer tableLayer = (TableLayer)li;
                
                /*
                Display status is one of Off, Graphics or Global.
                A visible layer whose status is unset or Off gets Global when off overrides are enabled
                and the layer has an override, otherwise Graphics. A hidden layer gets Off only when unset.
                */
                if(tableLayer.isVisible())
                {
                    // Example: showing a layer with no status, with the enable_off_overrides
                    // property "true" and an override description set, gives "Global"; without the
                    // property it gives "Graphics". A layer already at "Graphics" or "Global"
                    // keeps its status, and hiding it leaves that status unchanged too.
                    if(li.getDisplayStatus()==null || "Off".equals(li.getDisplayStatus()))
                    {
                        if("true".equalsIgnoreCase(workspace.getProperty("com.obbelio.map.loader.enable_off_overrides")) &&
                            tableLayer.getOverrideVisualDescription()!=null)
                        {
                            li.setDisplayStatus("Global");
                        }
                        else
                        {
                            li.setDisplayStatus("Graphics");
                        }
                    }
                }
                else
                {
                    if(li.getDisplayStatus()==null)
                    {
                        li.setDisplayStatus("Off");
                    }
                }
            }

            final MapJ mapJ = mapWrapper.getMapJ();
            Layers layers = mapJ.getLayers();

            // With no MapJ layer under this ID, layer is replaced by the parent's layer, so the
            // override check below runs on the layer that draws the theme.
            FeatureLayer layer = (FeatureLayer)layers.get(li.getLayerID()+"");

            if(layer==null)
            {
                /* This is a theme */
                LayerInterface parent = ((ThemeLayer)li).getParent();
                layer = (FeatureLayer)layers.get(parent.getLayerID()+"");
                ThemeList tl = layer.getThemeList();
                // The theme is looked up in the parent's theme list by its own ID string and
                // enabled to match the requested visibility.
                tl.getTheme(li.getLayerID()+"").setEnabled(visible);
            }
            checkTransparentOverride(layer,mapWrapper);
            // Dispatched only after the geoset and MapJ have been changed, and skipped, like the
            // override check, if any earlier step threw.
            WorkspaceEventDispatcher.getWorkspaceEventDispatcher().dispatch("update", workspace.getKey());
        }
        catch (Exception e)
        {
            log.error(e);
        }
        // Appended even when an exception was logged; the redraw is held back while the parent
        // frame's layersQueue still has entries.
        sb.append("if(parent.layersQueue.length==0){parent.map.kmsBaseLayer.redraw();}");
        return sb.toString();
    }
    
    /**
     * Delegates to WorkspaceLoader.checkTransparentOverride.
     * 
     * @param layer
     * @param mapWrapper
     */
    public static void checkTransparentOverride(FeatureLayer layer,MapWrapper mapWrapper)
    {
        WorkspaceLoader.checkTransparentOverride(layer,mapWrapper);
    }
 
    @Override
    protected String getHtmlHeader()
    {
        // The onload handler clears the parent's layersScriptLoading flag once this script page
        // has loaded.
        return "<html>\r\n<head></head>\r\n<body onload='parent.layersScriptLoading=false'>";
    }
    
    @Override
    protected String getResponseContentType(HttpServletRequest request)
    {
        // ISO-8859-1 is chosen only for agents containing "Mozilla/4." but not "MSIE"; every other
        // agent, or none, gets UTF-8.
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
