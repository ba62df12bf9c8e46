/*
 * Builds a map view that shows only the layers whose IDs are passed in params, taken from the
 * workspace stored under workspaceKey. execute first fills the supported lists. It then walks a
 * copy of the geoset, keeping and showing each requested layer, pulling in the parent of any theme
 * layer, removing the rest and building the title from layer names. Next it resets the workspace's
 * tools to the single view set, wraps the workspace in a MapWrapper, sets the coordinate system
 * from the first layer and fits the map to the layers. setParams and setWorkspaceKey must be
 * called before execute; getMapWrapper and getTitle give the results.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.server.LayersBoundsCommand;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.Command;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.ThemeList;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class ShowLayerCommand implements Command, ServerProtocolString {

    private String root = null;
    private String[] params = null;
    private String workspaceKey = null;

    private MapWrapper mapWrapper = null;

    /**
     * Filled by init from comma-separated settings, with each entry trimmed and lower-cased.
     */
    private Vector mapInfoTableTypeSupported = new Vector();
    private Vector rasterFormatSupported = new Vector();

    /**
     * Requested layer names joined with ", ", built up by execute. It starts empty so the first
     * name gets no leading separator.
     */
    private String title = "";
    
    /**
     * Picks each layer's display name for the title.
     */
    private Locale locale;

    public ShowLayerCommand() {
    }

    public void execute() throws Exception {

        init();
        Workspace workspace = ServerWorkspaceFactory.create(workspaceKey);
        workspace.getProperties().removeAllProperties();

        Geoset geoset = workspace.getGeoset();
        // A mutable copy of the requested IDs, so theme parents can be appended during the walk;
        // the list from Arrays.asList alone is fixed-size.
        List layerINeededList =  new LinkedList(Arrays.asList(params));
        List layerIList =  new LinkedList();

        for (int j = 0; j < geoset.size(); j++) {
            LayerInterface layerI = geoset.layerAt(j);
            layerIList.add(layerI);
        }

        // Walking the separate layerIList lets geoset.remove run inside the loop without changing
        // what is iterated.
        Iterator it = layerIList.iterator();
        // Holds parent IDs added only because a theme layer needed them. These parents are enabled
        // and given a base theme after the map is built.
        List layerINeededAddedList = new LinkedList();

        while (it.hasNext()) {
            LayerInterface layerI = (LayerInterface)it.next();

            if (layerINeededList.contains(String.valueOf(layerI.getLayerID()))) {

                // A layer kept only as a theme's parent is shown but not named in the title.
                if(!layerINeededAddedList.contains(layerI.getLayerID()+"")) {    
                    title += (title.length() > 0 ? ", " : "") + layerI.getName(locale);
                }

                // A theme layer also needs its parent layer
                if (layerI instanceof ThemeLayer) {
                    ThemeLayer theme = (ThemeLayer)layerI;
                    String layerID = String.valueOf(theme.getParent().getLayerID());

                    // Only IDs not already requested are appended, so a parent that was also asked
                    // for directly stays out of the added list.
                    if(!layerINeededList.contains(layerID)) {
                        if(!layerINeededAddedList.contains(layerID))
                            layerINeededAddedList.add(layerID);
                        layerINeededList.add(layerID);
                    }
                }

                String.valueOf(layerI.getLayerID());
                // Requested layers show at every scale: they are made visible, their zoom range is
                // turned off, and their labels are set to auto with the label zoom range off. A
                // Labelable layer without a label gets a new auto label.
                layerI.setVisible(true);

                if (layerI.getZoomRange() != null) {
                    layerI.getZoomRange().setActive(false);
                }

                if (layerI instanceof Labelable) {
                    Label label = ((Labelable)layerI).getLabel();

                    if (label != null) {
                        label.setAuto(true);

                        ZoomRange zoomRange = label.getZoomRange();

                        if (zoomRange != null) {
                            zoomRange.setActive(false);
                        }
                    } else {
                        label = new Label();
                        label.setAuto(true);
                        ((Labelable)layerI).setLabel(label);
                    }
                }
            } else {
                // Any layer that was not requested, and is not a parent pulled in earlier, is
                // dropped from the geoset.
                geoset.remove(layerI);
            }
        }

        it = null;

        // Placeholder view only; the real coordinate system, bounds and zoom are set once the MapJ
        // exists.
        workspace.getGeoset().setCoordSys("CoordSys Earth Projection 1, 0");
        workspace.getGeoset().setCenter(0f, 0f);
        workspace.getGeoset().setZoom(new Zoom(1f, "mi"));

        // Replace the workspace's tools with the single view tools
        Enumeration e = workspace.getProperties().propertyNames();

        // Clears every tool.<name>.use key so only the single view tools set below are enabled.
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();

            if (key.startsWith("tool.") && key.endsWith(".use"))
                workspace.removeProperty(key);
        }

        workspace.removeProperty("navigator.type");

        // The setting is split on commas, spaces and braces, so a value like {A, B} enables
        // tool.A.use and tool.B.use.
        StringTokenizer st = new StringTokenizer(Tools.getString(
                    "list.button.singleView"), ", {}");

        while (st.hasMoreTokens()) {
            workspace.setProperty("tool." + st.nextToken() + ".use", "true");
        }

        workspace.setProperty("tool.com.obbelio.map.tools.info.client.InfoMapToolInfo.use",
            "true");

        workspace.setProperty("mapEventListeners",
            "com.obbelio.map.graphics.ScaleBarRenderListener,com.obbelio.map.graphics.SignatureRenderListener");

        mapWrapper = new MapWrapper(workspace);

        // The first layer of the built map decides the coordinate system used for both numeric and
        // display purposes.
        FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(0);

        MapJ mapj = mapWrapper.getMapJ();

        CoordSys coordSys = ShowTableCommand.getLayerCoordSys(workspace, layer);

        // Everything from " Affine Units " onward is dropped and the system is rebuilt from the
        // part before it; for example, "X Affine Units Y" becomes "X".
        if(coordSys.toMapBasicString().contains(" Affine Units ")) {
            coordSys = CoordSys.createFromMapBasic(coordSys.toMapBasicString().split(" Affine Units ")[0]);
        }

        mapj.setNumericCoordSys(coordSys);
        mapj.setDisplayCoordSys(coordSys);
        // Device bounds come from the configured map size
        mapj.setDeviceBounds(new DoubleRect(0d, 0d, Tools.getInt("mapWidth"), Tools.getInt("mapHeight")));

        // Fits the map to the bounds of all layers, then writes the zoom and distance unit from
        // that fit back into the geoset.
        LayersBoundsCommand cmd = new LayersBoundsCommand();
        cmd.setLayers(mapWrapper.getMapJ().getLayers());
        cmd.setWorkspace(workspace);
        cmd.execute();
        mapj.setBounds(cmd.getBounds());
        workspace.getGeoset().setZoom(new Zoom((float)mapj.getZoom(), mapj.getDistanceUnits().getAbbreviation()));

        // For each pulled-in parent: enable it, and if its theme list is empty or holds only
        // override themes, put a transparent override theme first.
        it = layerINeededAddedList.iterator();

        parentLayers:
        while(it.hasNext()) {
            String layerID = (String)it.next();

            Layers layers = mapj.getLayers();
            layer = (FeatureLayer)layers.get(layerID);
            layer.setEnabled(true);
            ThemeList tl = layer.getThemeList();

            if(tl.size() > 0) {                
                int j = 0;

                for (int i = 0; i < tl.size();) {
                    // Any theme that is not an OverrideTheme skips to the next parent without
                    // inserting, so that parent keeps its own themes unchanged.
                    if (!(tl.elementAt(i) instanceof OverrideTheme)) {
                        continue parentLayers;
                    }
                    
                    i++;
                }
            }
            
            OverrideTheme theme = new OverrideTheme(WorkspaceLoader.createTransparentRendition(), "");
            tl.insert(theme, 0);
        }
    }

    /**
     * Reads two comma-separated settings into the supported lists, trimming and lower-casing each
     * entry.
     */
    private void init() throws Exception {
        String raster = Tools.getString("raster.format.supported");
        StringTokenizer st = new StringTokenizer(raster, ",");

        while (st.hasMoreTokens()) {
            String ext = st.nextToken().trim();
            rasterFormatSupported.add(ext.toLowerCase());
        }

        String miType = Tools.getString("mapInfo.table.type.supported");
        st = new StringTokenizer(miType, ",");

        while (st.hasMoreTokens()) {
            mapInfoTableTypeSupported.add(st.nextToken().trim().toLowerCase());
        }
    }
    
    /**
     * Returns null when the table at tablePath is usable. Otherwise it returns the unsupported
     * table type, or, for a raster table, the name of the first non-TAB file whose extension is
     * not in the raster list.
     */
    private String isTableSupported(String tablePath) throws Exception {
        MapInfoTable mapInfoTable = new MapInfoTable();
        mapInfoTable.open(new File(tablePath));
        String type = mapInfoTable.getType().trim().toLowerCase();

        if (!mapInfoTableTypeSupported.contains(type)) {
            return type;
        }

        if (type.equals("raster")) {
            File[] files = mapInfoTable.getAllTableFiles();

            for (int j = 0; j < files.length; j++) {
                String fileName = files[j].getName();
                int index = fileName.lastIndexOf(".");
                String extension = fileName.substring(index + 1);

                if (!extension.equalsIgnoreCase("TAB") &&
                        !rasterFormatSupported.contains(extension)) {
                    return fileName;
                }
            }
        }
        
        return null;
    }

    public void reset() {
    }

    /**
     * Ready as soon as params is non-null.
     */
    public boolean isReadyToCallExecute() {
        if (params == null) {
            return false;
        }

        return true;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public MapWrapper getMapWrapper() {
        return mapWrapper;
    }

    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getTitle() {
        return title;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }    
}
