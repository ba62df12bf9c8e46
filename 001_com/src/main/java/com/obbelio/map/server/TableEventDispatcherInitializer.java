/*
 * Builds the dispatcher's listener list from two sources, a comma-separated system property and
 * the EventListeners array. Each name is trimmed, loaded and created with its no-argument
 * constructor; a failure is logged and only that name is skipped.
 */
package com.obbelio.map.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableEventDispatcherInitializer {
    private static Log log = LogFactory.getLog(TableEventDispatcherInitializer.class);

    public static void init(TableEventDispatcher dispatcher) {
        log.debug("initializing TableEventDispatcher");
        // The property is read first, so its listeners are notified before those from
        // EventListeners.
        init(dispatcher, new SystemProperties().getProperty("tableEventListeners"));
        init(dispatcher, EventListeners.getTableEventListeners());
    }

    public static void init(TableEventDispatcher dispatcher, String tableEventListenersString) {
        if (tableEventListenersString != null && tableEventListenersString.length() > 0) {
            // "a, b" splits into "a" and " b", which is trimmed later; "a,,b" yields an empty name
            // that fails to load and is logged.
            String[] items = tableEventListenersString.split("[,]");
            init(dispatcher, items);
        }
    }

    public static void init(TableEventDispatcher dispatcher, String[] tableEventListeners) {

        if (tableEventListeners != null) {
            for (int i = 0; i < tableEventListeners.length; i++) {
                log.debug("registering " + tableEventListeners[i]);
                try {
                    TableEventListener tableEventListener = (TableEventListener) Class.forName(tableEventListeners[i].trim()).newInstance();
                    dispatcher.addTableEventListener(tableEventListener);
                } catch (Exception e) {
                    log.error("Unable to register listener :" + tableEventListeners[i], e);
                }
            }
        }
    }

}
