/*
 * Backs the layer choice of the browse table: once a MapWrapper is set, getLayers walks the
 * workspace geoset and keeps, in geoset order, only table layers with the browse tool visible and
 * a non-zero geometry type. A layer that fails these checks with an exception is logged and left
 * out. execute only checks that a wrapper was set, and reset clears the wrapper but not the
 * instance key.
 */
package com.obbelio.map.tools.browse.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.browse.BrowseTableMapToolInfo;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.FeatureLayer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Initializes the list of layers in the browse combo box of BrowseTable.jsp
 */
public class GetTableNameCommand implements Command 
  {
  private static final Log log = LogFactory.getLog(GetTableNameCommand.class);
  private MapWrapper mapWrapper = null;
  /**
   * Set by the dispatcher together with the wrapper; nothing in this class reads it except its
   * getter.
   */
  private String instanceKey="";
  	
  public void setMapWrapper( MapWrapper mp )
    {
    mapWrapper = mp;
    }

  /**
   * Needs setMapWrapper first; the returned array may be empty.
   */
  public LayerInterface[] getLayers()
    {
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset layers = workspace.getGeoset();
    List list = new ArrayList();
    WorkspaceProperties wProperties = workspace.getProperties();
    FeatureLayer layer = null;
     
    for (int i = 0; i < layers.size(); i++) 
      {
      if (!(layers.layerAt(i) instanceof ThemeLayer)) 
        {
        try 
          {
          LayerInterface lix = layers.layerAt(i);
          int layerId=lix.getLayerID();
          // The MapJ layer is looked up by the geoset layer's ID as a string.
          layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(layerId+"");
          if(ToolConfig.isVisible(layerId,BrowseTableMapToolInfo.class,workspace) && (lix instanceof TableLayer)){
          	// The geometry type is worked out from the workspace table with the layer's name
          	// together with the MapJ layer.
          	int geometryType=MapJUtil.getGeometryType(workspace.getTable(lix.getName()), layer);
          	
          	// Layers with geometry type 0 are left out of the list.
          	if(geometryType!=0){
	        	list.add(layers.layerAt(i));
	      	}
          
            }
          } 
        catch (Exception e) 
          {
   // An error on one layer skips only that layer; the loop goes on.
   log.error(e);
          }
        }
      }
    
    LayerInterface[] li = new LayerInterface[list.size()];

    return (LayerInterface[]) list.toArray(li);
    }
  @Override
  public boolean isReadyToCallExecute()
  {
      // A command is ready once a map wrapper has been set.
      if ( mapWrapper == null ) 
      {
          return false;
      }
      return true;
  }




@Override
public void reset()
  {
  mapWrapper = null;
  }

/**
 * @see com.obbelio.servlets.Command#execute()
 */
@Override
public void execute() throws IOException
{
   // execute has nothing else to do; the work is done in getLayers.
   if ( !isReadyToCallExecute() )
   {
      throw new RemoteException( "GetTableNameCommand is not ready to execute" );      
   }    
}
public void setMapInstanceKey(String kInstanceKey)
{
    instanceKey = kInstanceKey;
}
public String getMapInstanceKey()
{
    return instanceKey;
}


}
