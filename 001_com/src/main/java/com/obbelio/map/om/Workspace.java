package com.obbelio.map.om;

import java.io.Serializable;

/**
 * Cet objet represente les données persistentes d'un workspace
 * 
 */

public interface Workspace extends WorkspaceDBAspect, WorkspaceWORAspect, Serializable, Cloneable {

	/**
	 * ROOT path for repository home
	 */
	final String WORKSPACE_HOME = "workspacesHome";


	/**
	 * Interface constants are implicitly public static final and are inherited by every
	 * implementing class.
	 */
	final String DESCRIPTION = "description";

	final String SCREEN_RESOLUTION = "screenResolution";

	final String TITLE = "title";

	final String ZOOM = "zoom";

	/**
	 * Listener created on user action in application
	 */
	final String MAP_EVENT_LISTENERS = "mapEventListeners";
}
