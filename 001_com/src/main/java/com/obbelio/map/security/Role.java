/*
 * Defines the role names and decides whether a principal holds a role. The system administrator
 * role is answered from a flag on PrincipalImpl. A group principal is checked through its group's
 * roles, and any other principal through ProfilesRolesAgg. Null principal or role always gives
 * false.
 */
package com.obbelio.map.security;

import com.obbelio.acl.PrincipalImpl;

import java.security.Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Role {

	private static final Log log = LogFactory.getLog(Role.class);

	public static final String SYSTEM_ADMINISTRATOR = "SystemAdministrator";

	public static final String AUTHOR = "Author";

	public static final String DATA_PUBLISHER = "DataPublisher";

	public static final String KNOWN_USER  = "KnownUser";

	public static final String CAN_EMBED_CODE  = "CanEmbedCode";

	public static boolean isUserInRole(Principal principal , String role){
		if(principal == null || role == null) return false;
		// For the administrator role the result is the flag already held on the PrincipalImpl;
		// only when that cast or call throws does the lookup below run.
		if(role.equals(SYSTEM_ADMINISTRATOR)){
			try{
				return (((PrincipalImpl)principal).isSysAdmin());
			}catch (Exception e){
			}
		}
		boolean isInRole = false;
		// A name that matches an existing group is treated as a group principal; a failed group
		// lookup is logged and yields false.
		if (Group.exists(principal.getName() )){  //this is a group principal
			try {
				Group group = Group.findGroup( principal.getName() );
				isInRole = group.isGroupInRole( role );
			}catch (Exception e){
				log.error("", e);
			}
		}else {
			isInRole = ProfilesRolesAgg.isUserInRole(principal, role );
		}

		// cache the administrator flag on the principal
		if(role.equals(SYSTEM_ADMINISTRATOR)){
			((PrincipalImpl)principal).setSysAdmin(isInRole);
		}
		return isInRole;
	}
}
