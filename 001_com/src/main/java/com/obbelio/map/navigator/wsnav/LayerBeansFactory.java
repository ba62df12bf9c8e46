/*
 * Turns a workspace's geoset into a flat list of Layer beans by visiting its groups and layers,
 * appending one bean per callback in the order the visitor calls back. Groups are flagged as
 * groups, while plain layers also get label settings and a tooltip field from workspace
 * properties. A workspace with no geoset yields an empty list.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LayerBeansFactory {
	private static final Log log = LogFactory.getLog(LayerBeansFactory.class);
	public static List<Layer> createLayers(final Workspace workspace) throws Exception{
		Geoset geoset = workspace.getGeoset();
	    final List<Layer> layers = new ArrayList<Layer>();
	    if(geoset != null){
		    geoset.acceptGroupVisitor(workspace, new LayerGroup.GroupVisitor() {
		    	public void visit(Object context, LayerGroup layerGroup) throws Exception {
		    		Layer layer = new Layer();
		    		layer.setId(layerGroup.getLayerID());
		    		layer.setName(layerGroup.getName());
		    		layer.setVisible(layerGroup.isVisible());
		    		layer.setGroup(true);
		    		layers.add(layer);
		    	}	
		    	public void visit(Object context, LayerInterface li) throws Exception {
		    		Layer layer = new Layer();
		    		workspace.getTable(li.getName());
		    	    layer.setId(li.getLayerID());
		    	    layer.setName(li.getName());
		    	    layer.setVisible(li.isVisible());
		    	    // Label settings are copied only from table layers that have a label; other
		    	    // layers keep the bean's own defaults.
		    	    if(li instanceof TableLayer){
		    	    	if(((TableLayer)li).getLabel() != null){
			    	    	layer.setLabelVisible(((TableLayer)li).getLabel().getAuto());
			    	    	layer.setLabel(((TableLayer)li).getLabel().getWithSQL());
		    	    	}
		    	    }
		    	    layer.setGroup(false);
		    	    // The tooltip property is keyed by layer ID, for example
		    	    // display.layer.7.tooltip for ID 7, and defaults to the empty string.
		    	    layer.setFieldTooltip(workspace.getProperty("display.layer." + li.getLayerID() + ".tooltip", ""));
		    		layers.add(layer);
		        }
		     });
	    }
	    return layers;
	}
}
