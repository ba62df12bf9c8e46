/*
 * Lists the workspaces a principal may view, using a WorkspaceListCommand with a filter built for
 * that principal. The workspace whose decoded key is "_locks" is left out, and each remaining
 * workspace becomes an {encoded key, decoded key} pair. getViewableProjectsJSON turns these pairs
 * into a JSON array of OptionProject objects that also get the selected project.
 */
package com.obbelio.map.tools.overviewadvanced;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.map.server.admin.WorkspaceListFilter;
import com.obbelio.map.server.admin.WorkspaceListFilterFactory;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.sf.json.JSONArray;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class with useful static methods
 */
public class OverviewTools {
	
	private static final Log log =
		LogFactory.getLog(OverviewAdvancedMapToolCustomizer.class);
	
	/**
	 * Return list of selectable projects (workspaces) for current user.
	 * @param caller Principal for user
	 * @return array with projects (keys encoded and decoded)
	 */
	static String[][] getViewableProjects(Principal caller) {

		// Viewable projects
	    WorkspaceListCommand cmd = new WorkspaceListCommand();
	    WorkspaceListFilter filter = null;
		try {
			filter = WorkspaceListFilterFactory.create(caller);
			cmd.addFilter(filter);
			cmd.execute();
		} catch (Exception ex) {
			log.error("Could not list viewable projects", ex);
			// On failure an empty array is returned, so callers get an empty project list instead
			// of an exception.
			return new String[0][2];
		}
		
		List<String> projectList = new ArrayList<String>();
		Enumeration e = cmd.getWorkspaces().elements();
		while (e.hasMoreElements()) {
			String encodedKey = ((Workspace) e.nextElement()).getKey();
			// The check uses the decoded key, so any encoding of "_locks" is excluded.
			if(!StringUtil.decode(encodedKey).equals("_locks")) {
				projectList.add(encodedKey);
			}
		}
		
		// Each row holds the encoded key at index 0 and the decoded key at index 1.
		String projects[][] = new String[projectList.size()][2];
		
		for(int i = 0; i < projectList.size(); i++) {
			projects[i][0] = projectList.get(i); 	// encoded key 
			projects[i][1] = StringUtil.decode(projectList.get(i)); 	// decoded key
		}
		
		return projects;
	}
	
	static String getViewableProjectsJSON(Principal caller, String selectedProject) {
		String projects[][] = getViewableProjects(caller);
		JSONArray projectsJSON = new JSONArray();
		
		for (String[] project : projects) {
			// Each pair is passed with the selected project key, in the order of the filtered
			// list.
			projectsJSON.add(new OptionProject(project, selectedProject));
		}
		
		projectsJSON.toString();
		
		return projectsJSON.toString();
	}
	
}
