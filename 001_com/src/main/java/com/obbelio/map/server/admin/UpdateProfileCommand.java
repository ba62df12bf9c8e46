package com.obbelio.map.server.admin;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.security.Group;
import com.obbelio.map.security.Profile;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateProfileCommand extends AbstractWorkspaceEditorCommand
{
	private static final Log log = LogFactory.getLog(UpdateProfileCommand.class);

	private boolean isOperationCompleted = false;
	private Principal caller = null;
	private String firstName;

		private String lastName;

		private String login;

		private String password = null;

		private String action = "";


		private Vector roles = new Vector();

		private Vector rolesValues = new Vector();
		
		public void execute() throws Exception
		{
			if (!isReadyToCallExecute()) throw new RuntimeException("command.not.ready");
		
			ResourceBundle bundle = ResourceBundle.getBundle("com.obbelio.map.security.users");
			String permanentList = bundle.getString("permanent.list");
		    String[] permanentNames = permanentList.split(",");
		    List immutableProfileList = Collections.unmodifiableList(Arrays.asList(permanentNames));
			boolean immutable_profile = immutableProfileList.contains(login);
			permanentNames = null;
			permanentList = null;			
			bundle = null;
		    try
	    	{
			//A group is already associated to that login
			if ( Group.findGroup(login) != null ) return;

			//We are trying to create a profile with the same login
			if ( action.indexOf("new") != -1 && Profile.exists(login) ) return;

			Profile profile = Profile.findByLogin(login);

			// to allow the owners to update their own password. Not roles!
			if ( action.indexOf("new") == -1 && (caller.getName().equals(login)) && ( !Role.isUserInRole(caller, "SystemAdministrator") ))//Is not new user to create and Is not Administrator user
			{
				if ( password != null )
		        {
					if (!immutable_profile)
						profile.setPassword(password);
					profile.setFirstName(profile.getFirstName());
					profile.setLastName(profile.getLastName());
					profile.setLogin(login);
		            profile.store();
		            this.isOperationCompleted = true;
		        }
				this.isOperationCompleted = true;
				return;
			}

			if (profile == null) profile = new Profile();

			//is not system administrator user AND groups are not created by caller then there is no permission for this operation
			if ( !Role.isUserInRole(caller, "SystemAdministrator") && Group.findGroupsByOwner(caller).length == 0) return;

			//is not system administrator user AND the existing profile is an administrator's or in none of the caller's groups then there is no permission for this operation
			if ( !Role.isUserInRole(caller, "SystemAdministrator") && Profile.exists(login) && ( Role.isUserInRole(new PrincipalImpl(login), "SystemAdministrator") || Collections.disjoint(Arrays.asList(Group.findGroupsByOwner(caller)), Arrays.asList(Group.findByMembersLogin(login))) )) return;

			//is not system administrator user AND caller name is matching to anonymous then there is no permission for this operation
			if ( !Role.isUserInRole(caller, "SystemAdministrator") && caller.getName().equalsIgnoreCase(PrincipalImpl.ANONYMOUS.getName()) ) return;

			profile.setFirstName(this.firstName);
			profile.setLastName(this.lastName);
			profile.setLogin(this.login);
			
			if (!immutable_profile) 
				profile.setPassword(this.password);
			profile.store();

			//Operation is completed if the store() operation works
			if ( Profile.exists(login) ) this.isOperationCompleted = true;

			if (!immutable_profile) 
			{
				//Make sure the KnownUser role is applied to each saved profile.
				if ( !profile.isProfileInRole("KnownUser") ) this.isOperationCompleted = profile.addRole("KnownUser");
				
				Vector validRoles = new Vector();

				/**
				 * Create a Vector of Roles. However this may not be the
				 * same size as the roles and rolesValues size because
				 * role names were assigned but not activated. 
				 */
				for ( int i=0; i < roles.size(); i++ )
				{
					if ( rolesValues.elementAt(i) != null )
					{
						validRoles.add( (String)roles.elementAt(i) );
					}
				}

				/**
				 * If a System Administrator is logged in, and administrator role
				 * was selected for the user, then assign all roles to the user. 
				 */
				if ( validRoles.contains("SystemAdministrator") && Role.isUserInRole(caller, "SystemAdministrator") )
				{
					for ( int i=0; i < roles.size(); i++ )
					{
						if ( !profile.isProfileInRole((String) roles.elementAt(i) )  )
							{
								this.isOperationCompleted = profile.addRole((String) roles.elementAt(i) );
							}
					}
					this.isOperationCompleted = true;//if there is no so much roles associated we won't stop the normal process
					return;
				}
				else
				{	// list of acceptable roles allowed for the user PER ROLE:
					for ( int i=0; i < roles.size(); i++ )
					{
						if ( rolesValues.elementAt(i) != null )
						{
							if ( Role.isUserInRole(caller, (String) roles.elementAt(i)) || Role.isUserInRole(caller, "SystemAdministrator") )
							{
								if ( !profile.isProfileInRole((String) roles.elementAt(i) ) ) this.isOperationCompleted = profile.addRole((String) roles.elementAt(i) );
							}
						}
						else
						{
							if ( Role.isUserInRole(caller, "SystemAdministrator") || Group.findGroupsByOwner(caller).length != 0 )
							{//we are making sure AT LEAST one group is created by caller to allow manipulation of user roles
								if ( profile.isProfileInRole((String) roles.elementAt(i) ) )
									this.isOperationCompleted = profile.removeRole((String) roles.elementAt(i) );
							}
						}
					}
				}
			}
			}
			catch( Throwable e )
			{
				log.error( "", e );
			}
		}


	public boolean isOperationCompleted()
	{
		return this.isOperationCompleted;
	}

	public boolean isReadyToCallExecute()
	{
		return true;
	}

	public void setFirstName( String firstName )
	{
		this.firstName = firstName;
	}

	public void setRoles( Vector roles )
	{
		this.roles = roles;
	}

	public void setRolesValues( Vector rolesValues )
	{
		this.rolesValues = rolesValues;
	}

	public void setLastName( String lastName )
	{
		this.lastName = lastName;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public void setCaller( Principal caller )
	{
		this.caller = caller;
	}
}
