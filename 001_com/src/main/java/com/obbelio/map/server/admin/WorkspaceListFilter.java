/*
 * Predicate that WorkspaceListCommand applies to each workspace; true keeps it.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.om.Workspace;

public interface WorkspaceListFilter
{
	public boolean accept(Workspace workspace);
}
