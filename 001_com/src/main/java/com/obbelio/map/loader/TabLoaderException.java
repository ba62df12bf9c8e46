package com.obbelio.map.loader;

/**
 * TabLoaderException is thrown if a problem occurs while attempting to load a table.
 */
public class TabLoaderException extends Exception {

    /**
     * Constructs a new TabLoaderException with null as its error detail message.
     */
    public TabLoaderException() {
        super();
    }

    /**
     * Constructs a new TabLoaderException with the specified detail message.
     * @param message The detail message.  The detail message is saved for later retrieval by the Throwable.getMessage() method.
     */
    public TabLoaderException(String message) {
        super(message);
    }

    /**
     * Constructs a new TabLoaderException with the specified detail message and cause.
     * @param message The detail message.  The detail message is saved for later retrieval by the Throwable.getMessage()
     * method.
     * @param cause The cause (which is saved for later retrieval by the Throwable.getCause() method).
     * (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public TabLoaderException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new TabLoaderException with the specified cause and a detail message of (cause==null ? null : cause.toString())
     * (which typically contains the class and detail message of cause).  This constructor is useful for exceptions
     * that are little more than wrappers for other throwables (for example,PrivilegedActionException).
     * @param cause The cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is
     * permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public TabLoaderException(Throwable cause) {
        super(cause);
    }
}
