/*
 * Defines one publish check: the caller injects the workspace, map wrapper and locale, then calls
 * verify(); a null result means nothing to report.
 */
package com.obbelio.publish.simple.server.verify;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

import java.util.Locale;

public interface ServerVerify
{
    public abstract void setWorkspace(Workspace workspace) ;

    public abstract void setMapWrapper(MapWrapper mapWrapper) ;

    public abstract String verify() ;

    public void setLocale(Locale locale) ;

}
