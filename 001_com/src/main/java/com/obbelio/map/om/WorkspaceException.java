package com.obbelio.map.om;

/**
 * Checked exception that can carry the key of the workspace involved.
 */
public class WorkspaceException extends Exception {

    private String workspaceKey;

    /**
     * Constructs a <code>WorkspaceException</code> with no detail message.
     */
    public WorkspaceException() {
        super();
    }

    /**
     * Constructs a <code>WorkspaceException</code> with the specified detail message.
     *
     * @param s the detail message.
     */
    public WorkspaceException(String s) {
        super(s);
    }

    /**
     * Constructs a <code>WorkspaceException</code> with the specified cause.
     *
     * @param cause the underlying cause of the exception.
     */
    public WorkspaceException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a <code>WorkspaceException</code> with the specified detail message and cause.
     *
     * @param message the detail message.
     * @param cause   the underlying cause of the exception.
     */
    public WorkspaceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a <code>WorkspaceException</code> with the specified detail message and workspaceKey.
     *
     * @param message      the detail message.
     * @param workspaceKey the workspace key.
     */
    public WorkspaceException(String message, String workspaceKey) {
        super(message);
        this.workspaceKey = workspaceKey;
    }

    /**
     * Returns the workspace key associated with this exception.
     *
     * @return the workspace key associated with this exception.
     */
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    /**
     * Sets the workspace key associated with this exception.
     *
     * @param workspaceKey the workspace key associated with this exception.
     */
    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    /**
     * With message "not found" and key "w1" this returns "not found [workspaceKey: w1]". A null
     * message with a key set gives "null [workspaceKey: w1]".
     */
    public String getMessage() {
        String msg = super.getMessage();

        if (workspaceKey != null) {
            msg += " [workspaceKey: " + workspaceKey + "]";
        }

        return msg;
    }

}
