package com.obbelio.map.replication;

/**
 * 
 * Thrown when exporting or importing a project fails.
 */
public class ReplicationException extends Exception {
    public ReplicationException(String errorMsg) {
        super(errorMsg);
    }
}
