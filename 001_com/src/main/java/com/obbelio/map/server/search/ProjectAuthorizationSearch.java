/*
 * Searches a workspace's access list, but only when the principal owns it and it has entries.
 * Group entries match on group name; other entries are looked up as a Profile by login and match
 * on first name, last name or login. Each match becomes a level-3 hit linking to the workspace
 * authorization page, placed under one level-2 heading that is added only if at least one entry
 * matched.
 */
package com.obbelio.map.server.search;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Group;
import com.obbelio.map.security.Profile;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectAuthorizationSearch extends AbstractSearch{

	private static final Log log = LogFactory.getLog(ProjectAuthorizationSearch.class);

	private Workspace workspace = null;
	private Principal principal = null;
	private WorkspaceListCommand wkList = null;
	private Group[] groups = null;

	public ProjectAuthorizationSearch(Principal principal, Workspace workspace){
		this.workspace = workspace;
		this.principal = principal;
	}

	public boolean search(List hits, HitsMetaData hitsMetaData){

		ResourceBundle rb = Tools.getBundle(hitsMetaData.locale);
		List subHits;
		boolean flag = false;
		Vector workspaces = new Vector();
		wkList = new WorkspaceListCommand();

		try{

			DataSource dt = StatsDataSource.getDataSource();
			// The ACL is keyed on the decoded workspace key, while the hit URLs carry the key as
			// returned by getKey.
			Acl acl = AclFactory.get(dt, "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspace.getKey()));

			Enumeration en = acl.entries();
			// Testing hasMoreElements first means an empty access list yields no hits even for the
			// owner.
			if(en.hasMoreElements() && acl.isOwner(principal)){
				subHits = new LinkedList();

				while(en.hasMoreElements())
				{
					AclEntry aclEntry = (AclEntry)en.nextElement();
					Principal prncpl = aclEntry.getPrincipal();
					if(prncpl instanceof Group){
						if(prncpl.getName().toLowerCase()
								.indexOf(hitsMetaData.expression) != -1){
							subHits.add(createHit(rb
									.getString("search.projects.groupName")
									+ " : " + prncpl.getName(),
									"/ui/base/edit/access/AuthorizationService.jsp?workspaceKey="
											+ workspace.getKey(), LEVEL_3));
							hitsMetaData.numberOfElements++;
						}
					}else{
						// Entries whose login has no Profile are skipped.
						Profile pf = Profile.findByLogin(prncpl.getName());

						// Null name fields are tested before lowercasing, the login is lowercased
						// directly; only the profile values are lowercased, so matching relies on
						// a lowercase expression.
						if(pf != null && ((pf.getFirstName() != null
								&& pf.getFirstName().toLowerCase()
										.indexOf(hitsMetaData.expression) != -1)
								|| (pf.getLastName() != null
										&& pf.getLastName().toLowerCase()
												.indexOf(hitsMetaData.expression) != -1)
								|| (pf.getLogin().toLowerCase()
										.indexOf(hitsMetaData.expression) != -1))){
							subHits.add(createHit(rb.getString("search.projects.user")
									+ " : " + pf.getLastName() + " " + pf.getFirstName(),
									"/ui/base/edit/access/AuthorizationService.jsp?workspaceKey="
											+ workspace.getKey(), LEVEL_3));
							hitsMetaData.numberOfElements++;
						}
					}
				}
				if(subHits.size() > 0){
					hits.add(createHit(rb.getString("search.projects.authorisations"),
							"/ui/base/edit/access/AuthorizationService.jsp?workspaceKey="
									+ workspace.getKey(), LEVEL_2));
					hitsMetaData.numberOfSections++;
					hits.addAll(subHits);
					flag = true;
				}
			}
		}catch(Exception e){
			// Collected entries are only copied into hits at the end, so a failure before then
			// adds nothing and the method returns false.
			log.error("",e);
		}

		return flag;
	}
}
