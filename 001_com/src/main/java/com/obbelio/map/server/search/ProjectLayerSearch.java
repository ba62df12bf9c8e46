/*
 * Searches a workspace's table layers by name when the principal set through setPrincipal owns the
 * workspace. It overrides the container search and never consults added child searches. Matches
 * become level-3 hits linking to the layer info page, under one level-2 layers heading.
 */
package com.obbelio.map.server.search;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.security.acl.Acl;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

public class ProjectLayerSearch extends AbstractSearchContainer{

	private Workspace workspace;
	private Principal principal = null;

	public ProjectLayerSearch(Workspace workspace){
		this.workspace = workspace;
	}

	public boolean search(List hits, HitsMetaData hitsMetaData){
		ResourceBundle rb = Tools.getBundle(hitsMetaData.locale);
		List list = new LinkedList();
		boolean flag = false;
		workspace.getProperties().loadProperties();
		Acl acl = AclFactory.get(StatsDataSource.getDataSource(),"pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspace.getKey()));

		// The ownership check reads the principal field, so setPrincipal must be called before
		// search.
		if(acl.isOwner(principal)){
			Geoset layers = workspace.getGeoset();
			for(int i = 0; i < layers.size(); i++){
				// Layers other than TableLayer are never matched.
				if(layers.layerAt(i) instanceof TableLayer){
					TableLayer tableLayer = (TableLayer)layers.layerAt(i);

					if(tableLayer.getName().toLowerCase().indexOf(hitsMetaData.expression) != -1){
						list.add(createHit(rb.getString("search.projects.layername") + " : " + tableLayer.getName(),
								"/ui/base/pub/edit/content/LayersInfosService.jsp?workspaceKey=" + 
								workspace.getKey() + "&layerID=" + tableLayer.getLayerID(), LEVEL_3));
						flag = true;
						hitsMetaData.numberOfElements++;
					}
				}
			}

			if(flag){
				hits.add(createHit(rb.getString("search.projects.layers") + " : ", "/ui/base/pub/edit/content/LayersService.jsp?workspaceKey=" +
								workspace.getKey(),LEVEL_2));
				hits.addAll(list);
				hitsMetaData.numberOfSections++;
			}
		}

		return flag;
	}

	public List thisHit(){
		return null;
	}

	public void setPrincipal(Principal principal){
		this.principal = principal;
	}
}
