package com.obbelio.map.geobase;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.security.Group;
import com.obbelio.map.security.Profile;
import com.obbelio.servlets.Command;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Enumeration;
import java.util.Vector;

public class AccessListCommand implements Command {

	private Principal principal = null;

	private Group[] groups = null;

	private Profile[] profiles = null;

	private Enumeration[] profilePermissions = null;

	private Enumeration[] groupPermissions = null;

	private String value = null;

	private String table = null;

	private String key = null;

	public AccessListCommand() {
	}

	public boolean isReadyToCallExecute() {
		if (principal != null && key != null && table != null && value != null) { 
			return true;
		} 
		return false;
	}

	public void reset() {}

	/**
	 * load the groups and profiles of the resource access list with their permissions
	 */
	public void execute() throws Exception {

		if (isReadyToCallExecute() == false) {
			return;
		}

		Acl acl = AclFactory.get(StatsDataSource.getDataSource(), table, key, value);

		// test if the principal is the owner of the resource
		if (acl.isOwner( principal) == false) {
			throw new RuntimeException( "not owner");
		} 
		
		Enumeration e = acl.entries();
		Vector groupsVector = new Vector();
		Vector profilesVector = new Vector();
		Vector groupPermissionsVector = new Vector();
		Vector profilePermissionsVector = new Vector();

		while (e.hasMoreElements()) {

			AclEntry aclEntry = (AclEntry) e.nextElement();

			// verify if the entry is a group or not. If its a group put it in the
			// group list
			Principal element = aclEntry.getPrincipal();

			if (element instanceof Group) {
				groupsVector.addElement((Group) element);
				groupPermissionsVector.add(aclEntry.permissions());
			} 
			else {
				Profile prfl = Profile.findByLogin( element.getName());
				if ( !profilesVector.contains( prfl)) {
				    profilesVector.addElement( prfl);    
				    profilePermissionsVector.add( aclEntry.permissions());
				}
            }
        }

		//swap each vector's content to the corresponding array
		groups = new Group[groupsVector.size()];
		groupPermissions = new Enumeration[groupPermissionsVector.size()];

		groupsVector.copyInto( groups);
		groupPermissionsVector.copyInto( groupPermissions);

		profiles = new Profile[profilesVector.size()];
		profilePermissions = new Enumeration[profilePermissionsVector.size()];

		profilesVector.copyInto( profiles);
		profilePermissionsVector.copyInto( profilePermissions);
	}

	/**
	 * set the principal
	 */
	public void setPrincipal(Principal principal) throws Exception {
		this.principal = principal;
		execute();
	}

	/**
	 * set the id for wich we are searching.
	 */
	public void setValue(String value) throws Exception {
		this.value = value;
		execute();
	}

	/**
	 * set the key column of the resource.
	 */
	public void setKey(String key) throws Exception {
		this.key = key;
		execute();
	}

	/**
	 * set the table of the resource.
	 */
	public void setTable(String table) throws Exception {
		this.table = table;
		execute();
	}

	/**
	 * return the number of group there is
	 */
	public int getGroupCount() {
		if (groups == null) {
			return 0;
		}
		return groups.length;
    }

	/**
	 * return a group
	 */
	public Group getGroup(int index) {
		return groups[index];
    }

	/**
	 * return the number of profile there is
	 */
	public int getProfileCount() {
		if (profiles == null) {
			return 0;
		}
		return profiles.length;
    }

	/**
	 * return a profile
	 */
	public Profile getProfile(int index) {
		return profiles[index];
	}

	public Enumeration[] getProfilePermissions() {
		return profilePermissions;
	}

	public void setProfilePermissions(Enumeration[] profilePermissions) {
		this.profilePermissions = profilePermissions;
	}

	public Enumeration[] getGroupPermissions() {
		return groupPermissions;
	}

	public void setGroupPermissions(Enumeration[] groupPermissions) {
		this.groupPermissions = groupPermissions;
	}

}
