/*
 * Searches one workspace through three child searches registered in order: metadata, authorization
 * and layers. Their results appear under a level-1 project heading, and a project whose decoded
 * key alone contains the expression yields just that heading.
 */
package com.obbelio.map.server.search;

import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectSearchContainer extends AbstractSearchContainer{

	private static final Log log = LogFactory.getLog(ProjectSearchContainer.class);

	private Workspace workspace;
	private Locale locale;

	public ProjectSearchContainer(Principal principal, Workspace workspace){
		this.workspace = workspace;
		ProjectMetadataSeach pmds = new ProjectMetadataSeach(workspace);
		add(pmds);

		ProjectAuthorizationSearch pas = new ProjectAuthorizationSearch(principal, workspace);
		add(pas);

		ProjectLayerSearch pls = new ProjectLayerSearch(workspace);
		pls.setPrincipal(principal);
		add(pls);
	}

	public List thisHit(){
		List hit = new LinkedList();
		ResourceBundle rb = Tools.getBundle(locale);

		hit.add(rb.getString("search.projects") + " : " + workspace.getTitle());
		hit.add("/ui/base/pub/edit/ProjectService.jsp?workspaceKey=" + workspace.getKey());
		hit.add(LEVEL_1);

		return hit;
	}

	public boolean search(List hits, HitsMetaData hitsMetaData){
		boolean bHit = false;
		// The locale must be stored before super.search, because the inherited search calls
		// thisHit, which reads it.
		locale = hitsMetaData.locale;

		try{
			List subList = new LinkedList();
			// Child hits go to a private list first and are added only once the project is known
			// to have contributed; super.search already put the project heading at its front.
			bHit = super.search(subList, hitsMetaData);

			if(!bHit && StringUtil.decode(workspace.getKey()).toLowerCase()
					.indexOf(hitsMetaData.expression) != -1){

				hits.add(thisHit());
				hitsMetaData.numberOfProjects++;
				bHit = true;
			}else if(bHit){
				// numberOfProjects rises once per project in either branch.
				hitsMetaData.numberOfProjects++;
				hits.addAll(subList);
			}
		}catch(Exception e){
			log.error("",e);
		}

		return bHit;
	}
}
