/*
 * Answers a WMS GetCapabilities request by listing, as layers of a capabilities document streamed
 * back as XML, the workspaces visible to one fixed service user. execute resolves the requested
 * version to 1.3.0 or 1.1.1 and builds an UpdateCapabilities for it. It then runs a
 * WorkspaceListCommand filtered for a principal named from the wmsOut bundle. For each workspace
 * it takes the coordinate system of the active base layer, or else of the workspace's own geoset.
 * Only workspaces whose coordinate system yields an EPSG SRS name are added; the rest are logged
 * and skipped.
 */
package com.obbelio.map.wms.out.struts;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.navigator.wsnav.KMSLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.map.server.admin.WorkspaceListFilter;
import com.obbelio.map.server.admin.WorkspaceListFilterFactory;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.wms.out.UpdateCapabilities;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.IOException;
import java.security.Principal;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * GetCapabilities action for the map navigator.
 * 
 */
public class GetCapabilities extends Action {

    private static final Log log = LogFactory.getLog(GetCapabilities.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            long time = System.currentTimeMillis();

            // Get the query string for debugging.
            String queryString = request.getQueryString();
            log.debug("WMS service was called with the query string of "
                    + queryString);

            String version = request.getParameter("VERSION");
            version = resolveVersion(version);

            // The boolean tells UpdateCapabilities whether to build the 1.3.0 form; resolveVersion
            // returns only "1.3.0" or "1.1.1", and a missing VERSION gives 1.3.0.
            UpdateCapabilities updateCap = new UpdateCapabilities(request,
                    version.equals("1.3.0"));

            // Get WMS resources.
            ResourceBundle rb = ResourceBundle
                    .getBundle("com.obbelio.map.wms.out.wmsOut");
            // Workspaces are listed for this configured user name, not for the caller of the
            // request, so every client gets the same layer list.
            String userName = rb.getString("wms.out.user.name");

            Principal caller = new PrincipalImpl(userName);

            WorkspaceListFilter filter = WorkspaceListFilterFactory
                    .create(caller);

            WorkspaceListCommand workspaceList = new WorkspaceListCommand();
            workspaceList.addFilter(filter);
            workspaceList.execute();

            Vector vWorkspaces = workspaceList.getWorkspaces();

            log.info("*** WMS OUT GetCapabilities ***");

            // When the command returns no vector, nothing is written and the response body stays
            // empty; an empty vector still produces a document with no layers.
            if (vWorkspaces != null) {

                for (int i = 0; i < vWorkspaces.size(); i++) {

                    // A failure on one workspace is logged and only that workspace is left out, so
                    // the rest of the document is still built.
                    try {

                        Workspace workspace = (Workspace) vWorkspaces.get(i);

                        String layer = workspace.getKey();

                        String title = workspace.getTitle();

                        // Every layer is advertised with this whole-world box, whatever the
                        // workspace's real extent.
                        DoubleRect dr = new DoubleRect(-180, -90, 180, 90);

                        String coordSys_projet = workspace.getGeoset()
                                .getCoordSys();

                        // An active base layer that is still valid replaces the project's
                        // coordinate system. Tiled and geogratis types use the fixed clause
                        // constant from GoogleUtils. The KMS type uses the geoset of the workspace
                        // whose key is stored in the workspace's KMS workspace-key property. Any
                        // other type keeps the project's own clause.
                        BaseLayer baseLayer = BaseLayerFactory
                                .getActiveBaseLayer(workspace);
                        if (baseLayer != null && baseLayer.isStillValid()) {
                            if (baseLayer.getBaseLayerType().equals(
                                    BaseLayer.BASE_LAYER_TYPE_TILED)
                                    || baseLayer
                                            .getBaseLayerType()
                                            .equals(
                                                    BaseLayer.BASE_LAYER_TYPE_GEOGRATIS)) {
                                coordSys_projet = GoogleUtils.GOOGLE_COORDSYS_CLAUSE;
                            } else {
                                if (baseLayer.getBaseLayerType().equals(
                                        BaseLayer.BASE_LAYER_TYPE_KMS)) {
                                    Workspace fondWorkspace = ServerWorkspaceFactory
                                            .get(
                                                    workspace
                                                            .getProperty(
                                                    KMSLayer.WORKSPACE_PROPERTY_WORKSPACEKEY));
                                    coordSys_projet = fondWorkspace.getGeoset()
                                            .getCoordSys();
                                }
                            }
                        }

                        // The MapBasic clause becomes a CoordSys and then an SRS name. A null
                        // name, or one not starting with "epsg:" in lower case, leaves the layer
                        // out and only logs it.
                        String srs = CoordSysXMLCreator
                                .constructSrsName(CoordSys
                                        .createFromMapBasic(coordSys_projet));

                        if (srs != null
                                && srs.toLowerCase().startsWith("epsg:")) {
                            updateCap.addLayer(null, layer, title, null, srs, dr);
                        } else {
                            log
                                    .info("WMS OUT GetCapabilities. No SRS value for this project ["
                                            + StringUtil.decode(layer)
                                            + "]: CoordSys Earth Projection "
                                            + coordSys_projet
                                            + srs);
                        }

                    } catch (Exception e) {
                        log.error("", e);
                    }
                }

                // Elapsed time is measured from the start of execute, so it covers listing the
                // workspaces and building the layers.
                log.info("WMS OUT GetCapabilities time="
                        + (System.currentTimeMillis() - time));

                // The content type is set before the output stream is obtained and written.
                response.setContentType("text/xml; charset=utf-8");

                updateCap.toStream(response.getOutputStream());
            }

        } catch (Exception e) {
            // Any failure outside the per-workspace loop is logged and rethrown as a
            // ServletException for the container to report.
            log.error("WMS OUT GetCapabilities failed", e);
            throw new ServletException(e);
        }

        // Returning null tells Struts the response is already written and no forward follows.
        return null;
    }

    /**
     * Maps the requested version to one of two supported ones. null, "1.3" and anything starting
     * "1.3." give 1.3.0, as does any value with a non-numeric part such as "1.x". A major below 1,
     * the bare "1", or "1.n" with n < 3 give 1.1.1. For example, "1.1.1" splits to [1,1,1], 1 < 3
     * holds, and the result is 1.1.1. "2.0" or "1.4" stays 1.3.0.
     */
    private String resolveVersion(String version) {

        String supportedVersion = "1.3.0";

        if ((version != null) && !version.equals("1.3")
                && !version.startsWith("1.3.")) {
            final String[] versionParts = version.split("\\.");
            final int[] versionPartsValues = new int[versionParts.length];

            for (int i = 0; i < versionParts.length; i++) {
                try {
                    versionPartsValues[i] = Integer.valueOf(versionParts[i]);
                } catch (Exception e) {
                    return supportedVersion;
                }
            }

            // "1" alone has no minor part, so the minor check below cannot catch it; it is matched
            // here by its text.
            if ((versionPartsValues[0] < 1) || version.equals("1")) {
                supportedVersion = "1.1.1";
            }

            if ((versionPartsValues[0] == 1) && (versionPartsValues.length > 1)) {
                if (versionPartsValues[1] < 3) {
                    supportedVersion = "1.1.1";
                }
            }

        }

        return supportedVersion;
    }

}
