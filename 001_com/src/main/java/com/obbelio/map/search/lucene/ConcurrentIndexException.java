/*
 * Checked exception for index operations, carrying a message or a wrapped exception's text.
 */
package com.obbelio.map.search.lucene;

public class ConcurrentIndexException extends Exception {
    
    /** Creates a new instance of ConcurrentIndexException */
    public ConcurrentIndexException() {
    }
    
    public ConcurrentIndexException(String msg) { super(msg);}
    
    /**
     * Message reads "[msg]" plus exception.toString(), " caught and rethrown: " and its message;
     * the cause isn't attached.
     */
    public ConcurrentIndexException(Exception exception, String msg) {
        this("[" + msg + "]" +
        exception.toString() +
        " caught and rethrown: " + exception.getMessage());
    }
    
    
}
