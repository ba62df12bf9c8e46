/*
 * Accepts a workspace only when it has a geoset whose coordinate system does not contain
 * "nonearth" in any letter case, when MapUtils finds no raster conflict with the workspace given
 * at construction, and when BaseLayerFactory finds no active base layer for it. Any exception in
 * these checks, such as a null coordinate system, is logged and the workspace is rejected.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.om.Workspace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceListFilterForKMSLayer extends WorkspaceListFilterImpl {
    private static final Log log = LogFactory
            .getLog(WorkspaceListFilterForKMSLayer.class);

    /**
     * The workspace each candidate is tested against for raster conflicts; it is set once by the
     * constructor.
     */
    Workspace currentWorkspace;

    public WorkspaceListFilterForKMSLayer(Workspace currentWorkspace) {
        this.currentWorkspace = currentWorkspace;
    }

    public boolean accept(Workspace workspace) {
        boolean ok = false;

        if (workspace.getGeoset() == null) {
            return ok;
        }

        try {
            if (workspace.getGeoset().getCoordSys().toLowerCase().contains(
                    "nonearth")) {
                return ok;
            }
            if (MapUtils.hasRasterConflicts(workspace, currentWorkspace)) {
                return ok;
            }
            if (BaseLayerFactory.getActiveBaseLayer(workspace) == null) {
                ok = true;
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        return ok;
    }
}
