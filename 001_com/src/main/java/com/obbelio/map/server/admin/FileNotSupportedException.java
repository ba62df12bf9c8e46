/*
 * IOException type carrying, as message, the unsupported table type or file name.
 */
package com.obbelio.map.server.admin;

import java.io.IOException;

public class FileNotSupportedException extends IOException {
    public FileNotSupportedException() {
    }

    public FileNotSupportedException(String msg) {
        super(msg);
    }
}
