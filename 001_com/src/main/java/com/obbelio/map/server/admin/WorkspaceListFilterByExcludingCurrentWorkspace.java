package com.obbelio.map.server.admin;

import com.obbelio.map.om.Workspace;

/**
 * This class is used to exclude the current workspace from filter
 * performed on the workspaces of the repository.
 *
 */
public class WorkspaceListFilterByExcludingCurrentWorkspace implements WorkspaceListFilter
{
    private Workspace currentWorkspace;
    
    public WorkspaceListFilterByExcludingCurrentWorkspace(Workspace currentWorkspace)
    {
        this.currentWorkspace = currentWorkspace;
    }

    /**
     * Returns true if the workspace does not match the current workspace.
     * 
     * @param workspace the current workspace to evaluate
     * @return true if the workspace does not match the current workspace; false otherwise 
     */
    public boolean accept(Workspace workspace)
    {
        if (workspace != null && this.currentWorkspace != null)
        {
            return !workspace.getKey().equals(this.currentWorkspace.getKey());
        }
        return workspace != null;
    }

}
