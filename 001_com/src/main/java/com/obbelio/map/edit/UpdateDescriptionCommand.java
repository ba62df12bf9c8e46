/*
 * Stores a new description in a workspace's properties: execute loads the workspace by
 * workspaceKey through ServerWorkspaceFactory, sets the "description" property and saves. A
 * missing key raises a RuntimeException before any work, while a failure during loading or saving
 * is wrapped in a RemoteException.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import java.rmi.RemoteException;

public class UpdateDescriptionCommand
    extends AbstractWorkspaceEditorCommand
{
    private String newDescription;

    public void execute()
        throws Exception
    {
        if(isReadyToCallExecute() == false)
        {
            throw new RuntimeException("command.not.ready");
        }
        try
        {
            workspace =
                ServerWorkspaceFactory.get(workspaceKey);
            workspace.setProperty("description", newDescription);
            workspace.saveProperties();
        }
        catch(Exception e)
        {
            throw new RemoteException("", e);
        }
    }

    public boolean isReadyToCallExecute()
    {
        return workspaceKey != null;
    }

    public void setNewDescription(String newDescription)
    {
        this.newDescription = newDescription;
    }
}
