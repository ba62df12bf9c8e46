/*
 * Accepts a workspace according to whether its named views properties, read through
 * GetPropertiesCommand, are empty, matching the flag given at construction.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.nv.server.GetPropertiesCommand;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts workspaces whose named views properties are empty or not, as requested.
 */
public class WorkspaceListFilterByNamedViews implements WorkspaceListFilter {

    private static Log log = LogFactory.getLog(WorkspaceListFilterByNamedViews.class);

    /**
     * True keeps workspaces with no named views; false keeps those with at least one.
     */
    boolean isEmpty;

    public WorkspaceListFilterByNamedViews(boolean isEmpty)
    {
        this.isEmpty = isEmpty;
    }

    public boolean accept(Workspace workspace) {

        try {
            final GetPropertiesCommand nvCmd = new GetPropertiesCommand();
            // A fresh command is reset, bound to the workspace and executed before its properties
            // are read.
            nvCmd.reset();
            nvCmd.setWorkspace(workspace);
            nvCmd.execute();
            Properties props = nvCmd.getProperties();
            return props.isEmpty() == isEmpty;
        } catch (Exception ex) {
            // A failure is logged only at debug level and rejects the workspace.
            log.debug("Filter by NamedViews", ex);
        }
        return false;
    }
}
