/*
 * Holds a resolution and a handler name given through setters. isReadyToCallExecute returns true,
 * so execute never throws and does nothing else. getResolution returns the last value passed to
 * setValue, or 0 if none was set.
 */
package com.obbelio.map.edit;

import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import java.io.IOException;

public class EditResolutionCommand extends AbstractWorkspaceEditorCommand {

    private int    resolution;
    private String                 handler;
    public void execute() throws IOException {
        if (!isReadyToCallExecute()) {
            throw new RuntimeException("command.not.ready");
        } 
    }
    
    public boolean isReadyToCallExecute() {
        return true;
    }
    
    public void setValue(int resolution) {
        this.resolution = resolution;
    }
    
    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getHandler() {
        return handler;
    }
    
    public int getResolution(){
        return resolution; 
    }    
}
