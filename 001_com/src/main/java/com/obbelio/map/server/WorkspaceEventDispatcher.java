/*
 * Holds one shared dispatcher that forwards each workspace event name and key to every registered
 * listener in the order it was registered.
 */
package com.obbelio.map.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceEventDispatcher
{

    private static final Log log = LogFactory.getLog(WorkspaceEventDispatcher.class);

    /**
     * Created when the class loads; the constructor registers the configured listeners.
     */
    private static WorkspaceEventDispatcher workspaceEventDispatcher = new WorkspaceEventDispatcher();

    private List list = new ArrayList();

    /**
     * The constructor is public, so each extra instance also runs the initializer and gets its own
     * listener list.
     */
    public WorkspaceEventDispatcher()
    {
        // Register the configured workspace listeners
        WorkspaceEventDispatcherInitializer.init(this);
    }

    public static WorkspaceEventDispatcher getWorkspaceEventDispatcher()
    {
        return workspaceEventDispatcher;
    }

    /**
     * An exception from one listener is logged at debug level and does not stop the later
     * listeners.
     */
    public void dispatch(String eventName, String workspaceKey)
    {
        for (int i = 0; i < list.size(); i++)
        {
            try
            {
                ((WorkspaceEventListener) list.get(i)).dispatch(eventName, workspaceKey);
            } catch (Exception e)
            {
                log.debug("", e);
            }

        }
    }

    public void addWorkspaceEventListener(WorkspaceEventListener workspaceEventListener)
    {
        list.add(workspaceEventListener);
    }
}
