/*
 * Checks a workspace's proximity settings whenever it receives an "update" event. It resolves the
 * layer named by proximity.layer and loads it. If that layer is not point geometry, the
 * proximity.field index is past its columns, or any step fails, it removes all three proximity
 * properties and saves. Failures outside that check are only logged.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.util.MapJUtil;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateProximitySettings implements com.obbelio.map.server.WorkspaceEventListener
{
	static private Log log = LogFactory.getLog(ValidateProximitySettings.class);

	public ValidateProximitySettings()
	{
	}

	public void dispatch(String eventName, String workspaceKey)
	{
		// Any other event name is ignored.
		if (eventName.equals("update"))
		{
			try
			{	
				Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
				String layerId = workspace.getProperty("proximity.layer");
				String fieldId = workspace.getProperty("proximity.field");
				boolean removeProximity = false;
				if (layerId != null)
				{
					try
					{
						Table table = workspace.getTable(workspace.getGeoset().findLayerByID(layerId).getName());
						FeatureLayer featureLayer = TabLoaderFactory.createTabLoader(table).load(new MapJ(), "whatever");
						int geometryType = MapJUtil.getGeometryType(featureLayer);
						int cols = featureLayer.getTableInfo().getColumnCount();
						if (featureLayer.getTableDescHelper() instanceof TABTableDescHelper)
						{
							// For TAB tables the column count is reduced by one, so with 5
							// reported columns only field indexes 0 to 3 pass the check below.
							cols--;
						}
						if ((geometryType != Geometry.TYPE_POINT) || (Integer.parseInt(fieldId) >= cols))
						{
							removeProximity = true;
						}
					}
					catch (Exception e)
					{
						// A missing layer, a failed load or a non-numeric field all end here and
						// clear the settings instead of failing the event.
						removeProximity = true;
					}
				}
				else
				{
					// With no layer configured, the remaining proximity properties are dropped as
					// well.
					removeProximity = true;
				}
				if (removeProximity)
				{
					workspace.removeProperty("proximity");
					workspace.removeProperty("proximity.layer");
					workspace.removeProperty("proximity.field");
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
