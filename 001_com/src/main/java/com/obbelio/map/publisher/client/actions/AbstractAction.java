package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.publisher.client.PublisherContext;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An action is an object to perform a specific task.
 * For example, reading a file, parsing a wor file, publishing tables...
 * Action are used by coordinator to change the display or perform programmatically
 * calculation
 */
public abstract class AbstractAction implements Runnable {
    private static final Log log = LogFactory.getLog(AbstractAction.class);
    /**
     * The context must be set before run, since execute reads its attributes.
     */
    protected PublisherContext context;

    /**
     * Runs execute() inside a privileged block when the security classes are available,
     * directly otherwise
     */
    public void run() {
        // When these classes cannot be loaded, ClassNotFoundException leads to the plain execute
        // call below.
        try {
            Class.forName("java.security.AccessController");
            Class.forName("java.security.PrivilegedAction");

            // execute runs with the permissions of this code's own protection domain.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        execute();
                    }
                    catch (Exception e) {
                        // Exceptions from execute are logged and swallowed, so run never reports a
                        // failure to its caller.
                        log.error(e);
                    }
                    return null;
                }
            });
        }
        catch (ClassNotFoundException e) {
            try {
                execute();
            }
            catch (Exception ee) {
                log.error(ee);
            }
        }
    }

    /**
     * Abstract method where to performs the tasks
     * @throws Exception
     */
    public abstract void execute() throws Exception;

    /**
     * Sets publisher context
     * @param context
     */
    public void setPublisherContext(PublisherContext context) {
        this.context = context;
    }

    /**
     * Gets publisher context
     * @return publisher context
     */
    public PublisherContext getPublisherContext() {
        return context;
    }
}
