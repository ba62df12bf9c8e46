/*
 * Sets a new title on a workspace: execute loads it by workspaceKey through
 * ServerWorkspaceFactory, calls setTitle and saves the properties. Without a key it throws a
 * RuntimeException at once; errors while loading or saving come back as a RemoteException wrapping
 * the cause.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import java.rmi.RemoteException;

public class UpdateTitleCommand
    extends AbstractWorkspaceEditorCommand
{
    private String newTitle;

    public UpdateTitleCommand()
    {
    }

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
            workspace.setTitle(newTitle);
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

    public void setNewTitle(String newTitle)
    {
        this.newTitle = newTitle;
    }
}
