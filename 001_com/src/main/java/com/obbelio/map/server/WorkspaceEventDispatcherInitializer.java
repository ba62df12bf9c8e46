/*
 * Registers workspace listeners by class name from two sources: the comma-separated
 * "workspaceEventListeners" system property, then the EventListeners list. Each name is loaded and
 * instantiated by reflection, and any failure is logged without stopping the rest.
 */
package com.obbelio.map.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceEventDispatcherInitializer
{

    private static Log log = LogFactory.getLog(WorkspaceEventDispatcherInitializer.class);

    public static void init(WorkspaceEventDispatcher dispatcher)
    {
        log.debug("initializing WorkspaceEventDispatcher");

        configure(dispatcher, new SystemProperties().getProperty("workspaceEventListeners"));

        // These are registered after the property entries, so they receive events after them.
        configure(dispatcher, EventListeners.getWorkspaceEventListeners());
    }

    private static void configure(WorkspaceEventDispatcher dispatcher, String workspaceEventListenersString)
    {
        if (workspaceEventListenersString != null && workspaceEventListenersString.length() > 0)
        {
            // Splits on commas; an empty entry fails to load and is only logged.
            String[] items = workspaceEventListenersString.split("[,]");
            configure(dispatcher, items);
        }
    }

    private static void configure(WorkspaceEventDispatcher dispatcher, String[] workspaceEventListeners)
    {
        if (workspaceEventListeners != null)
        {
            for (int i = 0; i < workspaceEventListeners.length; i++)
            {
                log.debug("registering " + workspaceEventListeners[i]);

                try
                {
                    // Each class must implement WorkspaceEventListener and have a public
                    // no-argument constructor. A name listed twice is registered twice.
                    WorkspaceEventListener workspaceEventListener = (WorkspaceEventListener)
                            Class.forName(workspaceEventListeners[i].trim()).newInstance();

                    dispatcher.addWorkspaceEventListener(workspaceEventListener);
                } catch (Exception e)
                {
                    log.error("Unable to register listener :" + workspaceEventListeners[i], e);
                }
            }
        }
    }
}
