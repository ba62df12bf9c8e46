/*
 * On "new" and "update" events, strips the active flags of the Google, OSM, Bing and Geogratis
 * basemaps when the workspace's raster projections fail verification or its geoset coordinate
 * system contains "nonearth". The workspace is changed and saved only in that case.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.KMSLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.publisher.SimpleWorkspaceUtils;
import com.obbelio.map.util.BingUtils;
import com.obbelio.map.util.GeogratisUtils;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.util.OSMUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTiledProperties implements com.obbelio.map.server.WorkspaceEventListener
{
	static private Log log = LogFactory.getLog(UpdateTiledProperties.class);

	public UpdateTiledProperties()
	{
	}

	public void dispatch(String eventName, String workspaceKey)
	{
		if (eventName.equals("new") || eventName.equals("update"))
		{
			try
			{	
				Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
				if ((!SimpleWorkspaceUtils.verifyRasterProjections(workspace)) || (workspace.getGeoset().getCoordSys().toLowerCase().contains("nonearth")))
				{
					workspace.removeProperty(GoogleUtils.PROPERTY_BASEMAP_GOOGLE_ACTIVE);
					workspace.removeProperty(OSMUtils.PROPERTY_BASEMAP_OSM_ACTIVE);
					workspace.removeProperty(BingUtils.PROPERTY_BASEMAP_BING_ACTIVE);
					workspace.removeProperty(GeogratisUtils.PROPERTY_BASEMAP_GEOGRATIS_ACTIVE);
					// The shared layer-type property is dropped only when the KMS layer is not
					// active, so an active KMS layer keeps its type setting.
					if (!new KMSLayer(workspace).isActive())
					{
						workspace.removeProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE);
					}
					workspace.saveProperties();
				}
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, leaving the properties as far as they got.
				log.error("Unable to update tiled settings...", e);
			}		
		}
	}
}
