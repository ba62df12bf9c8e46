/*
 * Sets the screen resolution of a workspace, loaded by workspaceKey, and saves its properties.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import java.io.IOException;
import java.rmi.RemoteException;

public class UpdateResolutionCommand
    extends AbstractWorkspaceEditorCommand
{
    private int newResolution;
    /**
     * Stays true until a load or save in execute fails; nothing sets it back, so one failure marks
     * the command for good.
     */
    private boolean isOperationCompletd = true;

    public UpdateResolutionCommand()
    {
    }

    /**
     * May declare only IOException because RemoteException is a subclass of it. The not-ready
     * RuntimeException is thrown before the try and is not wrapped.
     */
    public void execute()
        throws IOException
    {
        if(isReadyToCallExecute() == false)
        {
            throw new RuntimeException("command.not.ready");
        }
        try
        {
            workspace =
                ServerWorkspaceFactory.get(workspaceKey);
            workspace.setScreenResolution(newResolution);
            workspace.saveProperties();
        }
        catch(Exception e)
        {
            isOperationCompletd = false;
            throw new RemoteException("", e);
        }
    }

    public boolean isReadyToCallExecute()
    {
        return workspaceKey != null;
    }

    public void setNewResolution(int newResolution)
    {
        this.newResolution = newResolution;
    }

    public boolean isOperationCompletd()
    {
        return isOperationCompletd;
    }
}
