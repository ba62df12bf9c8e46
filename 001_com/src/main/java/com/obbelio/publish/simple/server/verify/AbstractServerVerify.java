/*
 * Holds the workspace, map wrapper and locale that a check reads, filled in through these setters,
 * so that a subclass only needs to implement verify().
 */
package com.obbelio.publish.simple.server.verify;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

import java.util.Locale;

public abstract class AbstractServerVerify implements ServerVerify
{
    protected Workspace workspace;
    protected MapWrapper mapWrapper;
    protected Locale locale;


    public void setWorkspace(Workspace workspace)
    {
        this.workspace = workspace;
    }

    public void setMapWrapper(MapWrapper mapWrapper)
    {
        this.mapWrapper = mapWrapper;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

}
