/*
 * Looks up a root reference by its description and exposes that reference's description and path.
 * Setting the root runs execute at once, which fetches the RootReference. The getters read that
 * result, so setRoot must be called before getDescription or getRootPath.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.db.RootReference;
import com.obbelio.servlets.Command;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RootReferenceCommand implements Command {

    private static Log log = LogFactory.getLog(RootReferenceCommand.class);

    private String root = null;
    private RootReference ref = null;

    public RootReferenceCommand() {
    }

    /* (non-Javadoc)
     * @see com.obbelio.servlets.Command#isReadyToCallExecute()
     */
    public boolean isReadyToCallExecute() {
        // The command is ready once a root description is set; before that, execute does nothing.
        if ( root != null ) {
            return true;
        }
        else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.obbelio.servlets.Command#reset()
     */
    public void reset() {
    }

    /* (non-Javadoc)
     * @see com.obbelio.servlets.Command#execute()
     */
    public void execute() throws Exception {

        if (! isReadyToCallExecute() ) {
            return;
        }
        log.debug("RootReferenceCommand.execute() root = "+root);
        // Each successful lookup replaces the previous one, so the getters reflect the last
        // non-null root that was set.
        ref = RootReference.getByDescription(root);

    }
    
    public void setRoot(String root) throws Exception {
        this.root = root;
        execute();
    }
    
    public String getDescription() {
        return ref.getDescription();
    }
    
    public String getRootPath() {
        return ref.getPathName();
    }
    
}
