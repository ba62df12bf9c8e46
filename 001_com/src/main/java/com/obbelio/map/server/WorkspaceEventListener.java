/*
 * A callback that receives an event name and the key of the workspace concerned.
 */
package com.obbelio.map.server;

public interface WorkspaceEventListener
{
    void dispatch(String eventName, String workspaceKey);
}
