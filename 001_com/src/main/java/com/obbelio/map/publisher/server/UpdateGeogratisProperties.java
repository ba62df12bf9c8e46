package com.obbelio.map.publisher.server;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.GeogratisLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.publisher.SimpleWorkspaceUtils;
import com.obbelio.map.server.WorkspaceEventListener;
import com.obbelio.map.util.GeogratisUtils;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Met à jour les propriétés Geogratis du wor lors d'une publication ou d'un update.
 *
 */
public class UpdateGeogratisProperties implements WorkspaceEventListener {
	private static Log log = LogFactory.getLog(UpdateGeogratisProperties.class);	
  
	public void dispatch(String eventName, String workspaceKey){
		if(eventName.equals("new") || eventName.equals("update")){
			try {
				Workspace workspace=ServerWorkspaceFactory.get(workspaceKey);
				boolean reprojection=false;
				//création de l'objet coordsys de l'application, pour obtenir le bon coordsys et le nom de celui-ci dans le xml
				CoordSys coordSys=CoordSys.createFromMapBasic(workspace.getGeoset().getCoordSys());
				String sCoordSys=CoordSysXMLCreator.getSrsName(coordSys);		                
				CoordSys newCoordSys = CoordSysFactory.createCoordSys(sCoordSys);
				String coordSysCode = newCoordSys.getCode();
				if (!GeogratisUtils.PROJECTIONS_EPSG.contains(coordSysCode)) { // si l'espace de coordonnée n'est pas reconnu comme une projection Géogratis on reprojette
					reprojection = !coordSysCode.equalsIgnoreCase("3857"); // sauf si l'espace de coordonnée est 3857 qui est géogratis même si il n'est pas dans la liste
				}
				//On va chercher les couches quadrillées locales
				boolean rastersExists=false;
				if (SimpleWorkspaceUtils.verifyRasterProjections(workspace)){
					rastersExists=true;
				}
				//On vérifie si l'espace de coordonnée est NonEarth
				boolean nonEarthExists=false;
				if (workspace.getGeoset().getCoordSys().toLowerCase().contains("nonearth")) {
					nonEarthExists=true;
				}
				if((reprojection && (rastersExists==false)) || (reprojection && nonEarthExists==true)){ //On vient éviter les problèmes de couches géoréférencées avec un espace de coordonnée de Geogratis
					workspace.setProperty(GeogratisUtils.PROPERTY_BASEMAP_GEOGRATIS_ACTIVE, "false");
					/* On s'assure qu'il ne reste aucune référence à Geogratis si on a un problème*/ 
					String sLayerType=workspace.getProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, "");
					if (sLayerType.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_GEOGRATIS)){
						workspace.removeProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE);  
						workspace.removeProperty(GeogratisLayer.WORKSPACE_PROPERTY_ACTIVE);  
						workspace.removeProperty(GeogratisLayer.WORKSPACE_PROPERTY_LAYER_TOPORAMA);  
					}
					workspace.saveProperties();
				} else {
					workspace.setProperty(GeogratisUtils.PROPERTY_BASEMAP_GEOGRATIS_ACTIVE, "true");
					workspace.saveProperties();
				}
			} catch (Exception e) {
				log.error("Unable to update geogratis settings...",e);
			}
			
			
		}
		
	}
}
