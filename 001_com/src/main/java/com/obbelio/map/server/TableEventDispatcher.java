/*
 * Sends table events to listeners in the order they were registered. A shared instance is created
 * when the class loads, and its constructor fills the list through the initializer. dispatch()
 * calls every listener and logs a failure at debug level without stopping the rest.
 */
package com.obbelio.map.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * dispatches table events to the <code>TableEventListener</code>s registered by
 * <code>TableEventDispatcherInitializer</code>
 *
 */
public class TableEventDispatcher {
    private static final Log log = LogFactory.getLog(TableEventDispatcher.class);
    private static TableEventDispatcher dispatcher = new TableEventDispatcher();
    private List list = new ArrayList();

    /**
     * Each new instance registers its own full set of listeners through the initializer.
     */
    public TableEventDispatcher() {
        TableEventDispatcherInitializer.init(this);
    }

    public static TableEventDispatcher getTableEventDispatcher() {
        return dispatcher;
    }

    public void addTableEventListener(TableEventListener tableEventListener) {
        list.add(tableEventListener);
    }

    public void dispatch(String eventName, String tablePath) {
        for (int i = 0; i < list.size(); i++) {
            try {
                log.info("dispatch() " + eventName + ":" + tablePath);
                ((TableEventListener) list.get(i)).dispatch(eventName, tablePath);
            } catch (Exception e) {
                log.debug("",e);
            }
        }
    }
}
