/*
 * On "new" and "update" workspace events, finds the layers whose table type contains "tileserver"
 * and sorts them into OSM or Bing groups by the table's file name. The scan only collects layer
 * IDs and flags. If any layer matched, a second phase removes those layers and their tables from
 * the workspace and sets base-layer properties so that OSM or Bing tiles are used in place of the
 * Google layers. It then saves the properties and rewrites the workspace's first WOR file.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BingLayer;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.navigator.wsnav.OSMLayer;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.writer.wor.WORWriter;

import de.schlichtherle.io.FileOutputStream;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTileServerProperties implements com.obbelio.map.server.WorkspaceEventListener
{
	static private Log log = LogFactory.getLog(UpdateTileServerProperties.class);
	/**
	 * Marker looked for in a table's type; the type is lower-cased before the test, so
	 * "TileServer" also matches.
	 */
	static private String TYPE_TILESERVER = "tileserver";

	public UpdateTileServerProperties()
	{
	}

	/**
	 * Only "new" and "update" are handled; any other event name returns without loading the
	 * workspace.
	 */
	public void dispatch(String eventName, String workspaceKey)
	{
		if (eventName.equals("new") || eventName.equals("update"))
		{
			try
			{	
				Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

				// The scan below fills these flags and ID lists, and the removal and property
				// steps read them afterwards; the three Bing default flags matter only when no OSM
				// layer was found.
				boolean addOSMProperties = false;
				boolean addBingProperties = false;
				boolean bingRoadDefault = false;
				boolean bingAerialDefault = false;
				boolean bingHybridDefault = false;

				List osmLayerIDs = new ArrayList();
				List bingLayerIDs = new ArrayList();

				if (workspace.getGeoset() != null)
				{
					for (int i = 0; i < workspace.getGeoset().size(); i++)
					{
						LayerInterface li = workspace.getGeoset().layerAt(i);
						Integer layerId = li.getLayerID();
						String name = "";
						// If the name can't be read, the error is logged and the scan continues
						// with the initial value; a null name skips the layer.
						try
						{
							name = li.getName();
						}
						catch (Exception ex)
						{
							log.error("Name error " + layerId + ": ", ex);
						}
						if (name != null)
						{
							Table table = workspace.getTable(name);
							if (table != null)
							{
								MapInfoTable mit = table.getMapInfoTable();
								String type = mit.getType();
								log.info("table type: " + type);
								if (type.toLowerCase().contains(TYPE_TILESERVER))
								{
									// The provider is chosen from the table file's name, not from
									// its type; each test is a lower-case substring match.
									String fileName = mit.getFile().getName();
									
									if (fileName.toLowerCase().contains(BaseLayer.BASE_LAYER_TYPE_TILED_OSM))
									{
										osmLayerIDs.add(layerId);
										addOSMProperties = true;								
									}	
									if (fileName.toLowerCase().contains(BaseLayer.BASE_LAYER_TYPE_TILED_BING))
									{
										bingLayerIDs.add(layerId);
										addBingProperties = true;
										if (fileName.toLowerCase().contains("roads"))
										{
											bingRoadDefault = true;
										}
										if (fileName.toLowerCase().contains("aerial"))
										{
											bingAerialDefault = true;
										}
										if (fileName.toLowerCase().contains("hybrid"))
										{
											bingHybridDefault = true;
										}
									}	
								}
							}
						}
					}
				}
				
				if ((addOSMProperties) || (addBingProperties))
				{
					// Layers are removed only after the indexed scan has finished, so no removal
					// can shift the positions that layerAt(i) walked.
					for(Object objLayerID : osmLayerIDs.toArray())
					{
						Integer layerID = (Integer)objLayerID;
						LayerInterface li = workspace.getGeoset().findLayerByID(layerID);
						log.info("removing layer : " + layerID + ".");
						workspace.getGeoset().remove(li);
						// The table is removed under the layer's name, the same key the scan
						// passed to getTable.
						workspace.removeTable(li.getName());
	
					}
					for(Object objLayerID : bingLayerIDs.toArray())
					{
						Integer layerID = (Integer)objLayerID;
						LayerInterface li = workspace.getGeoset().findLayerByID(layerID);
						log.info("removing layer : " + layerID + ".");
						workspace.getGeoset().remove(li);
						workspace.removeTable(li.getName());
	
					}
	
					// Each transparency property keeps any value it already has and falls back to
					// "true" or "50" only when unset.
					workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENT, workspace.getProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENT, "true"));
					workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENCY, workspace.getProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENCY, "50"));
	
					// When both providers were found, this block sets the OSM default, and the
					// Bing block below leaves the default alone and marks Bing inactive, so OSM
					// wins.
					if (addOSMProperties)
					{
						workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, BaseLayer.BASE_LAYER_TYPE_TILED);
						workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_DEFAULT, OSMLayer.TYPE_MAPNIK);
						workspace.setProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE, "true");
						workspace.setProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_MAPNIK, "true");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_MAP, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_SATELLITE, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_HYBRID, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_TERRAIN, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_EARTH, "false");
					}
					if (addBingProperties)
					{
						workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, BaseLayer.BASE_LAYER_TYPE_TILED);
						if (!addOSMProperties)
						{
							// Default priority is roads, then aerial, then hybrid: Bing files
							// whose names contain "aerial" and "hybrid" give TYPE_AERIAL. If none
							// of the three matched, any existing default is left as it was.
							if (bingRoadDefault)
							{
								workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_DEFAULT, BingLayer.TYPE_SHADED);
							}
							else if (bingAerialDefault)
							{
								workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_DEFAULT, BingLayer.TYPE_AERIAL);
							}
							else if (bingHybridDefault)
							{
								workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_DEFAULT, BingLayer.TYPE_HYBRID);
							}
						}
						workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_ACTIVE, (addOSMProperties)?"false":"true");
						workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_LAYER_SHADED, "true");
						workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_LAYER_AERIAL, "true");
						workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_LAYER_HYBRID, "true");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_MAP, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_SATELLITE, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_HYBRID, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_TERRAIN, "false");
						workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_EARTH, "false");
					}
					
	
					// Properties are saved first, and then the workspace file is rewritten from
					// the workspace whose geoset no longer holds the removed tile-server layers.
					workspace.saveProperties();
	
	
					// Output goes to the first WOR file returned for the workspace directory and
					// uses the workspace's charset.
					Writer w = new OutputStreamWriter(new FileOutputStream(WorkspaceUtils.getWorFiles(new File(workspace.getPath()))[0]), workspace.getCharset());
					try
					{
						new WORWriter(workspace).write(w);
					}
					finally
					{
						// Closing in finally releases the stream even when write fails; the
						// failure still reaches the outer catch.
						w.close();
					}
				}
			}
			catch (Exception e)
			{
				// Every failure in the handler ends here and is logged without being rethrown, so
				// the dispatcher never sees it.
				log.error("Unable to verify proximity settings...", e);
			}		
		}
	}
}
