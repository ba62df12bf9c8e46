/*
 * On "update" events, removes the Google and OSM base-layer properties and two
 * background-rendering properties when the workspace can't host them. That happens when a
 * projection check fails for an enabled Google option, the coordinate system contains "nonearth",
 * or no Google or Bing option is enabled. Projection checks get the decoded workspace key, while
 * the option checks read the loaded workspace.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.navigator.wsnav.OSMLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyRasterWorkspaceListener implements com.obbelio.map.server.WorkspaceEventListener
{
	static private Log log = LogFactory.getLog(VerifyRasterWorkspaceListener.class);

	public VerifyRasterWorkspaceListener()
	{
	}

	public void dispatch(String eventName, String workspaceKey)
	{
		if (eventName.equals("update"))
		{
			try
			{	
				Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

				// Any one of four conditions triggers the cleanup: map projections fail with a
				// Google Maps option set, earth projections fail with a Google Earth or Earth
				// desktop option set, the coordinate system is "nonearth", or none of Google
				// Earth, Google Maps or Bing is offered. Bing properties are not removed here.
				if ((!MapUtils.verifyRasterProjections(StringUtil.decode(workspaceKey)) && MapUtils.hasGoogleMapsOption(workspace))
						|| (!MapUtils.verifyEarthRasterProjections(StringUtil.decode(workspaceKey))
							&& (MapUtils.hasGoogleEarthOption(workspace) || MapUtils.hasGoogleEarthDesktopOption(workspace)))
						|| (workspace.getGeoset().getCoordSys().toLowerCase().contains("nonearth"))
						|| (!MapUtils.hasGoogleEarthOption(workspace) && !MapUtils.hasGoogleMapsOption(workspace) && !MapUtils.hasBingLayerOption(workspace)))
				{
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE);
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_MAP);
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_SATELLITE);
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_TERRAIN);
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_EARTH);
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_HYBRID);
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_DEFAULT);
					workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_EMBED_ENABLED_EARTH);
					workspace.removeProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE);
					workspace.removeProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_CYCLEMAP);
					workspace.removeProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_MAPNIK);
					workspace.removeProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_MAPQUEST);
					workspace.removeProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_OSMARENDER);
					
					// The background transparency and renderer keys are cleared along with the
					// layer flags, and a single saveProperties call persists all removals.
					workspace.removeProperty("com.zalberio.render.backgroundTransparency");
					workspace.removeProperty("BackgroundRenderer");
					workspace.saveProperties();
				}
			}
			catch (Exception e)
			{
				log.error("Unable to verify proximity settings...", e);
			}		
		}
	}
}
