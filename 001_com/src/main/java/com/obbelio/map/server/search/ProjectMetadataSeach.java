/*
 * Matches the expression against a workspace's title and description, adding a level-3 hit for
 * each matching field and, if either matched, a level-2 metadata heading before them.
 */
package com.obbelio.map.server.search;

import com.obbelio.map.om.Workspace;
import com.obbelio.util.Tools;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

public class ProjectMetadataSeach extends AbstractSearch{
	private Workspace workspace;

	public ProjectMetadataSeach(Workspace workspace){
		this.workspace = workspace;
	}

	public boolean search(List hits, HitsMetaData hitsMetaData){
		ResourceBundle rb = Tools.getBundle(hitsMetaData.locale);
		List list = new LinkedList();
		boolean flag = false;
		String exp = workspace.getDescription();

		// The title is used without a null test, whereas a null description is tolerated below;
		// both are lowercased and compared with the expression as given.
		if(workspace.getTitle().toLowerCase().indexOf(hitsMetaData.expression) != -1){
			list.add(createHit(rb.getString("search.projects.name") + " : " + workspace.getTitle(),
					"/ui/base/pub/edit/ProjectService.jsp?workspaceKey=" + workspace.getKey(),LEVEL_3));
			hitsMetaData.numberOfElements++;
			flag = true;
		}

		if(exp != null && exp.toLowerCase().indexOf(hitsMetaData.expression) != -1){
			list.add(createHit(rb.getString("search.projects.description")	+ " : " + workspace.getDescription(),
					"/ui/base/edit/MetadataService.jsp?workspaceKey=" + workspace.getKey(), LEVEL_3));
			flag = true;
			hitsMetaData.numberOfElements++;
		}
		// The heading goes in before the collected hits, so the section counts once even when both
		// fields match.
		if(flag){
			hits.add(createHit(rb.getString("search.projects.metadata") + " : " , "/ui/base/edit/MetadataService.jsp?workspaceKey=" + workspace.getKey(), LEVEL_2));
			hitsMetaData.numberOfSections++;
			hits.addAll(list);
		}

		return flag;
	}
}
