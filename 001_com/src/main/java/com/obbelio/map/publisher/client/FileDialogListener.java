/*
 * Receives the absolute path picked in a file dialog, or null.
 */
package com.obbelio.map.publisher.client;

public interface FileDialogListener {
    public void fileChoosedEvent(String filePath);
}
