/*
 * Receives each table event name and table path from TableEventDispatcher.
 */
package com.obbelio.map.server;

public interface TableEventListener {
    public void dispatch(String eventName, String tablePath);
}
