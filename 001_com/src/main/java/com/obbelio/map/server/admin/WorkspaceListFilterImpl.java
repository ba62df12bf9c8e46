/*
 * Base filter that accepts every workspace and logs the concrete class name at debug level;
 * subclasses override accept with their own test. The property, value and locale fields are kept
 * for subclasses, and the no-argument constructor leaves them null.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.om.Workspace;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class WorkspaceListFilterImpl implements WorkspaceListFilter {
    private static final Log log = LogFactory
    .getLog(WorkspaceListFilterImpl.class);

    protected String property;

    protected String value;

    protected Locale locale;

    public WorkspaceListFilterImpl() {
    }

    public WorkspaceListFilterImpl(String property, String value, Locale locale) {
        this.property = property;
        this.value = value;
        this.locale = locale;
    }

    public boolean accept(Workspace workspace) {
        log.debug(this.getClass().getName() + ".accept");
        return true;
    }
}
