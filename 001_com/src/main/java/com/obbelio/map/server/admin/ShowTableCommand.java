/*
 * Builds a map view over one or more MapInfo tables given by path in params, starting from a new
 * workspace rather than a stored one. Each path is URL-decoded and resolved against root or the
 * root-dependent base. It is then checked against the supported table types and raster formats and
 * added as both a table and a layer, while the title collects the raw paths. Next the view tools
 * are enabled, the workspace is wrapped in a MapWrapper, and the coordinate system and bounds are
 * taken from the layers. The supported lists are static, filled lazily by init and shared with
 * ShowLayerCommand through getLayerCoordSys.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.server.LayersBoundsCommand;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.net.URLDecoder;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShowTableCommand implements Command {
    private static final Log log = LogFactory.getLog(ShowTableCommand.class);

    private String root = null;
    private String[] params = null;
    private MapWrapper mapWrapper = null;

    /**
     * Shared by all instances and by static callers. init skips entries already present, so each
     * value is stored once.
     */
    private static Vector mapInfoTableTypeSupported = new Vector();
    private static Vector rasterFormatSupported = new Vector();

    private String title = "";

    public ShowTableCommand() {
    }

    public void execute() throws Exception {
        ServerContext sc = new ServerContext();
        init();

        new Random(System.currentTimeMillis());

        Workspace workspace = ServerWorkspaceFactory.create();

        workspace.setContext(sc);
        // An empty geoset with a placeholder view. The layer's coordinate system replaces the
        // placeholder below; bounds and zoom replace it only when the layers have bounds.
        workspace.setGeoset(new Geoset(""));
        workspace.getGeoset().setCoordSys("CoordSys Earth Projection 1, 0");
        workspace.getGeoset().setCenter(0f, 0f);
        workspace.getGeoset().setZoom(new Zoom(1f, "mi"));

        for(int i =0; i< params.length; i++) {
            String tablePath = null;
            // With root set, the param is a path under root. Both values are URL-decoded as UTF-8
            // first.
            if(root != null)
                tablePath = RootReference.getAbsolutePath(URLDecoder.decode(root, "utf-8"), URLDecoder.decode(params[i], "utf-8"));
            else
                tablePath = RootReference.getAbsolutePathFromRootDependantPath(URLDecoder.decode(params[i], "utf-8"));

            // A non-null result is the offending type or file name, and it aborts the whole
            // command.
            String notSupported = isTableSupported(tablePath);

            if (notSupported != null) {
                throw new FileNotSupportedException(notSupported);
            }

            // Drops the last four characters; for example, /data/roads.TAB becomes /data/roads,
            // and its name roads serves as both the table name and the layer name.
            tablePath = tablePath.substring(0, tablePath.length() - 4);

            File file = new File(tablePath);
            TableLayer tableLayer = new TableLayerImpl(file.getName());

            // The title uses the undecoded root and param, so root maps and param roads.TAB give
            // maps/roads.TAB.
            title += (title.length() > 0 ? ", " : "") + (root != null ? (root + "/") : "") + params[i];

            workspace.addTable(file.getName(), file); 
            workspace.getGeoset().addNewLayer(tableLayer);
        }

        // Enables each tool listed in the single view setting, split on commas, spaces and braces,
        // plus the info tool.
        StringTokenizer st = new StringTokenizer(Tools.getString("list.button.singleView"), ", {}");

        while (st.hasMoreTokens())
            workspace.setProperty("tool." + st.nextToken() + ".use", "true");

        workspace.setProperty("tool.com.obbelio.map.tools.info.client.InfoMapToolInfo.use", "true");

        mapWrapper = new MapWrapper(workspace);
        MapJ mapj = mapWrapper.getMapJ();
        FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(0);

        CoordSys coordSys = getLayerCoordSys(workspace, layer);
        // The part from " Affine Units " onward is cut off before the system is used.
        if(coordSys.toMapBasicString().contains(" Affine Units ")) {
            coordSys = CoordSys.createFromMapBasic(coordSys.toMapBasicString().split(" Affine Units ")[0]);
        }
        
        if(log.isDebugEnabled())
            log.debug("mapj setNumericCoordSys and setDisplayCoordSys to: " + coordSys.toMapBasicString());

        // The geoset stores the layer's system in place of the placeholder, so the workspace
        // matches the MapJ.
        workspace.getGeoset().setCoordSys(coordSys.toMapBasicString());
        mapj.setNumericCoordSys(coordSys);
        mapj.setDisplayCoordSys(coordSys);
        // Device bounds come from the configured map size
        mapj.setDeviceBounds(new DoubleRect(0d, 0d, Tools.getInt("mapWidth"), Tools.getInt("mapHeight")));

        LayersBoundsCommand cmd = new LayersBoundsCommand();
        cmd.setLayers(mapj.getLayers()); 
        cmd.setWorkspace(workspace);
        cmd.execute();
        // An empty bounds rect leaves the placeholder center and zoom in place.
        if(!cmd.getBounds().isEmpty()) {
            mapj.setBounds(cmd.getBounds());
            workspace.getGeoset().setZoom(new Zoom((float)mapj.getZoom(), mapj.getDistanceUnits().getAbbreviation()));

            if(log.isDebugEnabled()) {
                log.debug("LayersBoundsCommand cmd.getBounds(): " + cmd.getBounds());
                log.debug("mapj.getBounds(): " + mapj.getBounds());
            }
        }
    }

    /**
     * Returns the coordinate system for showing a layer; a layer without raster data uses its
     * table's system. A raster layer backed by a RasterTable needs a dependency file in a
     * supported raster format and uses the raster's own definition when present, else the table's.
     * Any other table holding raster data must be of a supported type. Either failure throws
     * RuntimeException.
     */
    public static CoordSys getLayerCoordSys(Workspace workspace, FeatureLayer layer) throws Exception {
        // The lazy fill lets static callers use this before any instance has run execute.
        if(rasterFormatSupported.isEmpty())
            init();

        CoordSys coordSys = CoordSys.longLatDatumless;
        TableInfo tableInfo = layer.getTableInfo();

        if (tableInfo.hasRaster()) {
            // The geoset layer is looked up using the MapJ layer's name as its ID.
            TableLayer table = (TableLayer)workspace.getGeoset().findLayerByID(layer.getName());

            if (workspace.getTable(table.getName()) instanceof RasterTable) {
                RasterTable raster = (RasterTable)workspace.getTable(table.getName());

                if (!isRasterFormatSupported(workspace, table)) {
                    throw new RuntimeException("Raster table not supported.");
                }

                if(raster.getCoordSysDefinition() != null) {
                    coordSys = CoordSys.createFromMapBasic(raster.getCoordSysDefinition());
                } else {
                    coordSys = layer.getTableInfo().getCoordSys();
                }
            } else if (!isTableTypeSupported(workspace, table)) {
                throw new RuntimeException("Raster table not supported.");
            } else  {            
                coordSys = layer.getTableInfo().getCoordSys();
            }

            return coordSys;
        } else {
            return layer.getTableInfo().getCoordSys();
        }
    }

    /**
     * True when at least one dependency file other than the .TAB has a listed raster extension,
     * compared in lower case; for example, roads.TAB and roads.tif with tif listed give true. A
     * name with no dot is compared whole, since lastIndexOf gives -1 and substring then starts at
     * 0.
     */
    private static boolean isRasterFormatSupported(Workspace workspace,
        TableLayer table) throws Exception {
        boolean supported = false;
        File[] files = ((PersistentTable)workspace.getTable(table.getName()))
            .getAllFileDependencies();

        for (int j = 0; j < files.length; j++) {
            String fileName = files[j].getName();
            int index = fileName.lastIndexOf(".");
            String extension = fileName.substring(index + 1);

            if (!extension.equalsIgnoreCase("TAB") &&
                    rasterFormatSupported.contains(extension.toLowerCase())) {
                supported = true;

                break;
            }
        }

        return supported;
    }

    /**
     * True when the table's MapInfo type, trimmed and lower-cased, is in the supported list.
     */
    private static boolean isTableTypeSupported(Workspace workspace,
        TableLayer table) {
        boolean supported = false;
        String type = workspace.getTable(table.getName()).getMapInfoTable().getType();
        type = type.trim().toLowerCase();

        if (mapInfoTableTypeSupported.contains(type)) {
            supported = true;
        }

        return supported;
    }

    /**
     * Only adds entries not yet present, so calls from every execute and from getLayerCoordSys do
     * not grow the lists.
     */
    private static void init() throws Exception {
        String raster = Tools.getString("raster.format.supported");
        StringTokenizer st = new StringTokenizer(raster, ",");

        while (st.hasMoreTokens()) {
            String ext = st.nextToken().trim();
            log.debug("ShowTableCommand.init.raster.ext=" +  ext);
            if (!rasterFormatSupported.contains(ext.toLowerCase()))
                rasterFormatSupported.add(ext.toLowerCase());
        }

        String miType = Tools.getString("mapInfo.table.type.supported");
        st = new StringTokenizer(miType, ",");

        while (st.hasMoreTokens()) {
            String type = st.nextToken().trim().toLowerCase();
            if (!mapInfoTableTypeSupported.contains(type))
                mapInfoTableTypeSupported.add(type);
        }
    }

    /**
     * Returns null when the table is supported. Otherwise it returns the unsupported type, or, for
     * a raster table, the first non-TAB file whose extension, lower-cased, is not listed.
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
                        !rasterFormatSupported.contains(extension.toLowerCase())) {
                    return fileName;
                }
            }
        }

        return null;
    }

    public void reset() {
    }

    /**
     * Ready as soon as params is non-null; root may stay null.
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

    public void setRoot(String root) {
        this.root = root;
    }

    public String getTitle() {
        return title;
    }
}
