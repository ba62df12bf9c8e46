/*
 * Supplies the OpenLayers control name and the JavaScript init object for the hotlink map tool.
 * getOLControlInitObject quotes the tool info's tooltip, display class and name as JSON strings.
 * It embeds the per-layer tooltip configuration read from workspace properties, and adds a target
 * only when the workspace defines one.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.navigator.wsnav.Layer;
import com.obbelio.map.navigator.wsnav.LayerBeansFactory;
import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HotLinkToolTag extends AbstractMapTool implements HotLinkString{
    
	private static final Log log = LogFactory.getLog(HotLinkToolTag.class);
	
	/**
	 * Workspace property key for the link target, built from the HotLinkString prefix and suffix.
	 */
	private static final String HOTLINK_TARGET = PREFIX+HOTLINK_TARGET_SUFFIX;
	
	/**
	 * Constructeur
	 */
	public HotLinkToolTag(){}

	/**
	 * Retourne le nom de la classe d'outil
	 * @return Classe de l'outil
	 */
	public String getOLControlName() {
		return "Obbelio.Control.Hotlink";
	}

	/**
	 * Construit la configuration des tooltips (colonnes par couche) pour l'objet javascript
	 */
	private String getLayersTooltipConfig(){
		try{
			boolean isActive = false;
			
			StringBuilder searchString = new StringBuilder("{maxTotalResults: 1, layers: [");
			
			// Récupérer la liste des couches du workspace
			List<Layer> layers = LayerBeansFactory.createLayers(getWorkspace());
			String sep = "";
			for(Layer l : layers){
				// Every layer gets an entry, even one with no tooltip columns. For example, layer
				// 3 with property NAME and layer 7 without one give layers:
				// [{layerId:3,columns:["NAME"]}, {layerId:7,columns:[""]}].
				searchString.append(sep).append("{layerId:").append(l.getId()).append(",columns:[\"");
				String sAux = getWorkspace().getProperty(PREFIX+l.getId()+TOOLTIPS_SUFFIX);
				if(!StringUtils.isBlank(sAux)){
					isActive = true;
					searchString.append(sAux);
				}
					searchString.append("\"]}");
					sep = ", ";
			}
			searchString.append("]}");
			
			return searchString.toString();
		}catch(Exception ex){
			// Any failure is logged and the empty string is returned, which leaves
			// layersTooltipConfig:'' in the init object.
			log.error("", ex);
		}
		return "";
	}
	
	/**
	 * Retourne les paramètres d'initialisation de l'objet javascript OpenLayers
	 * @return paramètres d'initialisation de l'objet
	 */
	public String getOLControlInitObject() {
		String sReturn = "{ title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " +
				"displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," +
				"id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + ", " +
				"layersTooltipConfig:'" + getLayersTooltipConfig() + "'";
		
		String hotlink_target = getWorkspace().getProperty(HOTLINK_TARGET);
		if(hotlink_target != null && !hotlink_target.equals("")){
			sReturn += ",target:'"+hotlink_target+"'";
		}
		sReturn += " }";
		return sReturn;
	}
}
