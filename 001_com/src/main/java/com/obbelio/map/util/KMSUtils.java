/*
 * Supports a background drawn from another workspace. It lists the workspaces a session's user may
 * pick, turns them into key/title entries, loads the layers of a chosen workspace, and renders
 * that workspace as an image under the current map. getFilteredWorkspaces resolves the session
 * principal, builds three filters from it and the current workspace, and runs a
 * WorkspaceListCommand through getWorkspaces. renderBackground opens a second MapWrapper on the
 * workspace key stored in the current workspace's properties and copies coordinate systems, device
 * size and bounds so both maps cover the same area. It then renders that map to PNG and draws the
 * decoded image at the origin.
 */
package com.obbelio.map.util;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.navigator.wsnav.KMSLayer;
import com.obbelio.map.navigator.wsnav.Layer;
import com.obbelio.map.navigator.wsnav.LayerBeansFactory;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.map.server.admin.WorkspaceListFilter;
import com.obbelio.map.server.admin.WorkspaceListFilterFactory;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMSUtils {

    private static final Log log = LogFactory.getLog(KMSUtils.class);

    /**
     * Key and title of a workspace.
     */
    public static class WorkspaceEntry {

        /**
         * Both fields default to empty strings until the constructor overwrites them.
         */
        String key = "";

        String name = "";

        /**
         * Package-private, so entries are created in this package, as getWorkspaceEntries does.
         */
        WorkspaceEntry(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Builds workspace entries from a list of workspaces.
     */
    public static WorkspaceEntry[] getWorkspaceEntries(List workspaceList, String errorTiled) {
        // Returns null rather than an empty array when the list is null or empty. errorTiled must
        // not be null, since equals is called on it. Each element must be a Workspace or the cast
        // throws.
        WorkspaceEntry[] workspaceEntries = null;
        // No entries are built when errorTiled is "nonearth"
        if (workspaceList != null && workspaceList.size() > 0 && !errorTiled.equals("nonearth")) {
            workspaceEntries = new WorkspaceEntry[workspaceList.size()];
            for (int i = 0; i < workspaceList.size(); i++) {
                Workspace ws = (Workspace) workspaceList.get(i);
                workspaceEntries[i] = new WorkspaceEntry(ws.getKey(), ws.getTitle());
            }
        }
        return workspaceEntries;
    }

    /**
     * Determines if a workspaceKey exists inside a workspaceEntries array
     *
     * @param   workspaceEntries    an array of workspaceEntry
     * @param    workspaceKey    the key of the workspace that we are searching
     * @return    a boolean value that is True if exists
     * or False if not exists
     */
    public static boolean existsWorkspaceKey(WorkspaceEntry[] workspaceEntries, String workspaceKey) {
        boolean exists = false;
        // A null or empty array gives false. The scan runs to the end without stopping at the
        // first match, and an entry whose key is null throws on equals.
        if (workspaceEntries != null && workspaceEntries.length > 0) {
            for (int i = 0; i < workspaceEntries.length; i++) {
                WorkspaceEntry we = workspaceEntries[i];
                if (we.getKey().equals(workspaceKey)) {
                    exists = true;
                }
            }
        }

        return exists;
    }

    /**
     * List of layers
     */

    public static List<Layer> getLayers(String fondWorkspaceKey) throws Exception {
        // A null or empty key, or a key that ServerWorkspaceFactory does not resolve, yields a
        // fresh empty list rather than null.
        List<Layer> layers = new ArrayList<Layer>();
        if (fondWorkspaceKey != null && !fondWorkspaceKey.equals("")) {
            Workspace fondWorkspace = ServerWorkspaceFactory.get(fondWorkspaceKey);
            if (fondWorkspace != null) {
                layers = LayerBeansFactory.createLayers(fondWorkspace);
            }
        }
        return layers;
    }

    /**
     * The Principal instance is stored in session under attribute
     * "user.principal".
     */
    public static Principal getPrincipal(HttpSession session) {
        // The attribute must hold a Principal, or the cast throws. After the first call on a
        // session, later calls return the same stored object.
        Principal caller = (Principal) session.getAttribute("user.principal");
        if (caller == null) {
            // no user in session: store the anonymous principal
            caller = PrincipalImpl.ANONYMOUS;
            session.setAttribute("user.principal", caller);
        }

        return caller;
    }

    /**
     * Get the list of workspaces using a WorkspaceListCommand
     */
    public static List getWorkspaces(List filters) throws Exception {
        // Each element must be a WorkspaceListFilter. Filters are added in list order, and
        // getWorkspaces is read only after execute has run.
        WorkspaceListCommand workspaceList = new WorkspaceListCommand();
        if (filters != null && filters.size() > 0) {
            for (int i = 0; i < filters.size(); i++) {
                WorkspaceListFilter filter = (WorkspaceListFilter) filters.get(i);
                workspaceList.addFilter(filter);
            }
        }
        workspaceList.execute();
        return workspaceList.getWorkspaces();
    }

    public static List getFilteredWorkspaces(HttpSession session, Workspace currentWorkspace) throws Exception {
        List filters = new ArrayList();

        // Three filters are built: one from the caller, one from the current workspace, and one
        // specific to this layer kind.
        Principal caller = KMSUtils.getPrincipal(session);
        WorkspaceListFilter filter1 = WorkspaceListFilterFactory.create(caller);
        filters.add(filter1);

        WorkspaceListFilter filter2 = WorkspaceListFilterFactory.create(currentWorkspace);
        filters.add(filter2);

        WorkspaceListFilter filter3 = WorkspaceListFilterFactory.createForKMSLayer(currentWorkspace);
        filters.add(filter3);


        return getWorkspaces(filters);
    }

    public static void renderBackground(MapWrapper mapWrapper, Graphics2D graphics) {
        try {

            // The workspace to render is named by a property of the current workspace, not by the
            // current workspace itself.
            MapWrapper kmsMapWrapper = new MapWrapper(mapWrapper.getWorkspace().getProperty(KMSLayer.WORKSPACE_PROPERTY_WORKSPACEKEY));
            // The second map gets both coordinate systems from the current map, so the bounds
            // copied below mean the same area in both.
            kmsMapWrapper.getMapJ().setDisplayCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
            kmsMapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getNumericCoordSys());

            mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getNumericCoordSys());
            DoubleRect bounds = mapWrapper.getMapJ().getBounds();
            log.debug("bounds: " + bounds);

            // Device size is copied before the bounds, so both maps share pixel dimensions when
            // the bounds are applied.
            kmsMapWrapper.getMapJ().setDeviceBounds(mapWrapper.getMapJ().getDeviceBounds());
            kmsMapWrapper.getMapJ().setBounds(bounds);
            log.debug("bounds after: " + kmsMapWrapper.getMapJ().getBounds());

            // Create render map command
            DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(null, kmsMapWrapper, "image/png", null, null);
            // start the render
            MapCommandController.getMapController().execute(cmd);

            // The render command produces PNG bytes (the mime type passed above), which are
            // decoded here.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(cmd.getImageStream()));

            // Drawn at native size from the origin. Unlike GoogleUtils.renderBackground, this
            // graphics object is not disposed. Any failure is logged and leaves the background
            // undrawn.
            graphics.drawImage(image, null, 0, 0);

        } catch (Throwable e) {
            log.error("Unable to render kms background", e);
        }
    }

}
