/*
 * Finds the map features under a screen point for one stored map instance and packages them as
 * layer results carrying column metadata, aliases and attribute values. The constructor resolves
 * the map wrapper and its workspace properties once. Both public searchAtPoint variants lock the
 * wrapper, walk candidate table layers, drop layers that are hidden or out of zoom range, choose
 * the columns to report and hand each layer to searchLayerAtPoint. That method runs a point search
 * or a buffered rectangle search, keeps the hits and builds output through the two builder
 * helpers. A layer with no kept hit yields null and is left out of the result.
 */
package com.obbelio.map.ws.soap.search;

import com.obbelio.map.graphics.HitCommand;
import com.obbelio.map.graphics.HitCommandFactory;
import com.obbelio.map.graphics.RegionHitCommand;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.search.FeatureValueResult;
import com.obbelio.map.ws.search.LayerConfig;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapSearcher {
    private static final Log log = LogFactory.getLog(MapSearcher.class);

    /**
     * Shared map state; both search methods synchronize on it because they change the MapJ
     * distance units and numeric coordinate system while they search.
     */
    private MapWrapper mapWrapper;
    /**
     * Workspace properties holding the per-layer and per-field display flags and alias overrides
     * read during the searches.
     */
    private WorkspaceProperties wsp;

    /**
     * Exceptions from the store lookup or the workspace lookup propagate to the caller.
     */
    public MapSearcher(String mapInstanceKey) throws Exception {
        mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        wsp = ServerWorkspaceFactory.get(mapWrapper.getWorkspace().getKey()).getProperties();
    }

    /**
     * Searches every non-theme layer of the geoset, filtered by workspace flags, and calls
     * searchLayerAtPoint with a limit of -1, so there is no per-layer cap.
     */
    public SearchResult searchAtPoint(int mouseX, int mouseY) throws Exception {
        log.debug("searchAtPoint(int mouseX, int mouseY)");

        SearchResult result = new SearchResult();

        DoublePoint dp = new DoublePoint(mouseX, mouseY);

        // This object is reused for every layer, and searchLayerAtPoint changes its search type
        // and can set geometry to true, so a change made for one layer carries over to the later
        // layers.
        QueryParams qp = new QueryParams(SearchType.entire, false, true, false, false, false);

        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            mapJ.setDistanceUnits(UnitFactory.createLinearUnit(geoset.getZoom().getUnit()));
            Layers mLayers = mapJ.getLayers();

            // Every geoset entry that is not a ThemeLayer is cast to TableLayer, so non-theme
            // layers must be TableLayers.
            for (int i = 0; i < geoset.size(); i++) {
                //fetching Layer
                if (geoset.layerAt(i) instanceof ThemeLayer) continue;

                TableLayer tableLayer = (TableLayer) geoset.layerAt(i);
                String wspKeyForLayer = "display.tool.com.obbelio.map.tools.info.client.InfoMapToolInfo.layer." + tableLayer.getLayerID();
                String wspKeyForLayer2 = "display.layer." + tableLayer.getLayerID() + ".tool.info";

                // Both layer keys default to "true", so a layer is dropped only when a key is
                // explicitly set to another value.
                if (!wsp.getProperty(wspKeyForLayer, "true").equals("true")) continue;
                if (!wsp.getProperty(wspKeyForLayer2, "true").equals("true")) continue;
                // Once past the previous check, the second key is either unset or "true". Here it
                // defaults to "false", so a non-selectable layer is kept only when the key is
                // explicitly "true".
                if (!(tableLayer.isSelectable()
                        || wsp.getProperty(wspKeyForLayer2, "false").equals("true"))) continue;
                if (!tableLayer.isVisible()) continue;
                if (tableLayer.isZoomLayer()) {
                    // Both zoom bounds are exclusive: with a range of 1000 to 5000, a zoom of
                    // exactly 5000 skips the layer.
                    if ((mapJ.getZoom() <= tableLayer.getZoomRange().getMin()) || (mapJ.getZoom() >= tableLayer.getZoomRange().getMax())) continue;
                }

                // MapJ layers are looked up by the layer ID as a string. The numeric coordinate
                // system is then set from that layer's table so that screen-to-numeric transforms
                // match the layer.
                FeatureLayer mLayer = (FeatureLayer) mLayers.get("" + tableLayer.getLayerID());
                mapJ.setNumericCoordSys(mLayer.getTableInfo().getCoordSys());

                //fetching columns
                TableInfo tableInfo = mLayer.getTableInfo();
                List<String> listing = new ArrayList<String>();
                if (tableInfo != null) {
                    for (int j = 0; j < tableInfo.getColumnCount(); j++) {
                        //the MapInfo_ID column is skipped
                        if (tableInfo.getColumnName(j).equals("MapInfo_ID")) continue;

                        // The per-field flag defaults to the layer's selectable state as "true" or
                        // "false". Fields of a non-selectable layer are therefore listed only when
                        // explicitly enabled.
                        if (!wsp.getProperty("display.layer." + tableLayer.getLayerID() + ".field." + tableInfo.getColumnName(j) + ".tool.info", tableLayer.isSelectable() + "").equals("true")) continue;

                        String alias = wsp.getProperty("display.tool.com.obbelio.map.tools.info.client.InfoMapToolInfo.layer." + tableLayer.getLayerID() + "." + tableInfo.getColumnName(j));

                        //le champ n'a pas de mapping dans le workspace, donc on le retourne

                        if ((alias == null) || (!alias.equalsIgnoreCase("false"))) {
                            // A column is kept unless its alias property equals "false", ignoring
                            // case; an unset property or any other value keeps it.
                            listing.add(tableInfo.getColumnName(j));
                        }
                    }
                }

                // process the search for this layer
                LayerResult lr = searchLayerAtPoint(mapWrapper, tableLayer, mLayer, dp, qp, listing, -1);
                // A null result means no feature was hit, or none of the listed columns exists in
                // the table.
                if (lr != null) result.addLayerResult(lr);
            }
        }
        return result;
    }

    /**
     * Searches only the layers named in the config, in config order, honouring the per-layer and
     * total result limits. The workspace visibility flags used by the other variant are not
     * checked here.
     */
    public SearchResult searchAtPoint(int mouseX, int mouseY, SearchConfig config) throws Exception {
        log.debug("searchAtPoint(int mouseX, int mouseY, SearchConfig config)");

        SearchResult result = new SearchResult();

        DoublePoint dp = new DoublePoint(mouseX, mouseY);

        QueryParams qp = new QueryParams(SearchType.entire, config.isGeometry(), true, false, false, false);

        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            mapJ.setDistanceUnits(UnitFactory.createLinearUnit(geoset.getZoom().getUnit()));
            Layers mLayers = mapJ.getLayers();
            int counter = 0;
            log.debug("maxtotalResults=" + config.getMaxTotalResults());

            for (LayerConfig lc : config.getLayers()) {
                LayerInterface tempLi;
                //we can get the layerwith the layerid or with its name
                if (lc.getLayerId() != null) {
                    log.debug("using layerid " + lc.getLayerId() + " from layerconfig to find layer interface");
                    // The layer ID takes precedence; the name is used only when no ID is given.
                    tempLi = geoset.findLayerByID(lc.getLayerId());
                } else {
                    log.debug("using name " + lc.getName() + " from layerconfig to find layer interface");
                    tempLi = geoset.findLayerByName(lc.getName());
                }

                // Config entries that match no geoset layer are silently skipped.
                if (tempLi == null) continue;

                if (tempLi instanceof ThemeLayer) continue;
                TableLayer tableLayer = (TableLayer) tempLi;

                if (!tableLayer.isVisible()) continue;
                if (tableLayer.isZoomLayer()) {
                    if ((mapJ.getZoom() <= tableLayer.getZoomRange().getMin()) || (mapJ.getZoom() >= tableLayer.getZoomRange().getMax())) continue;
                }

                FeatureLayer mLayer = (FeatureLayer) mLayers.get("" + tableLayer.getLayerID());
                mapJ.setNumericCoordSys(mLayer.getTableInfo().getCoordSys());

                //fetching columns
                List<String> columnList = lc.getColumnsName() == null ? null : Arrays.asList(lc.getColumnsName());
                // When no column names are configured, every column except MapInfo_ID is reported.
                // An empty array instead gives an empty list, which makes searchLayerAtPoint
                // return null for the layer.
                if (columnList == null) {
                    columnList = getAllColumnNamesList(tableLayer, mLayer);
                }

                int max = lc.getMaxResults();
                log.debug("maxResults=" + max);
                // test if maxTotalResults will be exceeded with this layer
                if (config.getMaxTotalResults() > 0 && (max <= 0 || (counter + lc.getMaxResults()) > config.getMaxTotalResults())) {
                    max = config.getMaxTotalResults() - counter;
                }

                // process the search
                LayerResult lr = searchLayerAtPoint(mapWrapper, tableLayer, mLayer, dp, qp, columnList, max);
                if (lr != null) {
                    result.addLayerResult(lr);
                    // The count uses the features actually returned. Once the total cap is reached
                    // the method returns at once and the remaining layers are not searched.
                    counter += lr.getResults().length;
                    // stop the search if max result reached
                    if (config.getMaxTotalResults() > 0 && counter >= config.getMaxTotalResults()) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    private LayerResult searchLayerAtPoint(MapWrapper mapWrapper, TableLayer li, FeatureLayer mLayer, DoublePoint dp, QueryParams qp, List<String> columnList, int maxResults) throws Exception {
        // The query always fetches every column except MapInfo_ID; columnList only filters what is
        // reported.
        List<String> allColumns = getAllColumnNamesList(li, mLayer);
        log.debug("searching... " + li.getName());
        LayerResult result = null;
        FeatureSet fs = null;
        try {
            HitCommand hitCommand = null;
            try {
                // A failure to build the hit command is logged and treated as null, which takes
                // the point-search path below.
                hitCommand = HitCommandFactory.create(mLayer);
            } catch (Exception e) {
                log.warn("The geometry type is probably UNDEFINED, considering it like region, progably a grid...", e);
            }
            // Null or region hit commands query the features at the exact point after converting
            // it from screen to numeric coordinates.
            if (hitCommand == null || hitCommand instanceof RegionHitCommand) { // c'est normal que ce soit null dans le cas d'une grille.
                DoublePoint mapDp = mapWrapper.getMapJ().transformScreenToNumeric(dp);
                qp.setSearchType(SearchType.entire);
                fs = mLayer.searchAtPoint(allColumns, mapDp, qp);
            } else {
                qp.setGeometry(true);                    
                // Other hit commands build a screen-space rectangle around the pixel, sized by the
                // command's buffer size and the workspace screen resolution. It is converted to
                // numeric coordinates and searched by MBR, and isHit below then refines the
                // candidates.
                DoubleRect dRect = hitCommand.buildPointBuffer(dp.x, dp.y, hitCommand.getBufferRectangleSize(),
                                                               mapWrapper.getWorkspace().getScreenResolution());
                DoubleRect rectBufferNum = mapWrapper.getMapJ().transformScreenToNumeric(dRect);
                qp.setSearchType(SearchType.mbr);
                fs = mLayer.searchWithinRectangle(allColumns, rectBufferNum, qp);
            }

            TableInfo ti = fs.getTableInfo();

            Table table = mapWrapper.getWorkspace().getTable(li.getName());
            Feature feature = fs.getNextFeature();
            int counter = 0;
            while (feature != null) {
                log.debug("feature found");
                // if hitCommand == null ; it's progably a grid
                if (hitCommand == null || hitCommand.isHit(mapWrapper, mLayer, feature, dp.x, dp.y)) {
                    // The LayerResult is built only on the first accepted feature, so a layer with
                    // no accepted feature returns null.
                    if (counter == 0) {
                        String name = li.getName();
                        String alias = table.getMetadata().get("\\Identification\\Citation\\Citation Information\\Title");
                        log.debug("alias for " + name + " is " + alias);
                        // The layer alias starts from the metadata citation title, may be
                        // overridden by the workspace alias property, and falls back to the layer
                        // name when null or empty.
                        alias = wsp.getProperty("display.layer." + li.getLayerID() + ".alias", alias);
                        log.debug("alias for " + name + " is " + alias);
                        // le champ n'a pas de mapping dans le workspace, donc on le retourne
                        if ((alias == null) || (isEmpty(alias))) alias = name;
                        result = new LayerResult(name, alias);
                        log.debug("alias for " + name + " is " + result.getAlias());
                        result.setLayerId(li.getLayerID() + "");
                        // If none of the requested columns exists in the table, the method returns
                        // null for the whole layer; the finally block still disposes the feature
                        // set.
                        result.setFeatureResultInfo(buildFeatureInfoResult(ti, li, fs, columnList));
                        // return null if all colums ar disabled
                        if (result.getFeatureResultInfo().getColumnsInfo().length == 0) return null;
                    }
                    result.addResultFeature(buildFeatureResult(ti, feature, columnList));
                    counter++;
                } else {
                    log.debug("feature discarded");
                }

                // A maxResults of 0 or less means no cap. With maxResults 3, the method returns
                // right after the third accepted feature.
                if (maxResults > 0 && counter == maxResults) return result;

                feature = fs.getNextFeature();
            }
            // Still null when every feature was discarded or none was found.
            return result;
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            if (fs != null) fs.dispose();
        }
    }

    /**
     * Values are appended in table column order, filtered by columnList, so each value lines up
     * with the ColumnInfo entry built in the same order by buildFeatureInfoResult. Attribute i is
     * read by the table column index. A failed read is logged and stored as a null value, so the
     * positions stay aligned.
     */
    private FeatureResult buildFeatureResult(TableInfo ti, Feature f, List<String> columnList) throws Exception {
        FeatureResult rf = new FeatureResult();
        for (int i = 0; i < ti.getColumnCount(); i++) {
            String name = ti.getColumnName(i);
            if (!columnList.contains(name)) continue;
            Object attribute = null;
            
            try {
                attribute = f.getAttribute(i).get();
            } 
            catch (Exception ex) {
                log.warn("Not able to get attribute [" + i + "]: " + ex.getMessage());
            }
            rf.addFeatureValue(new FeatureValueResult(attribute));
        }
        return rf;
    }

    /**
     * Adds one ColumnInfo per listed column in table order. The alias comes from the metadata
     * attribute label, may be overridden by the workspace field alias, and an empty alias becomes
     * null. The type is mapped from the table's column type.
     */
    private FeatureInfoResult buildFeatureInfoResult(TableInfo ti, TableLayer li, FeatureSet fs, List<String> columnList) throws Exception {
        FeatureInfoResult rfi = new FeatureInfoResult();
        Table table = mapWrapper.getWorkspace().getTable(li.getName());
        rfi.setPrimaryKey(ti.getPrimaryKeyInfo());

        for (int i = 0; i < ti.getColumnCount(); i++) {
            String name = ti.getColumnName(i);

            if (!columnList.contains(name)) continue;

            String alias = table.getMetadata().get("\\Entity and Attribute Information\\" + name + "\\Attribute Label");
            alias = wsp.getProperty("display.layer." + li.getLayerID() + ".field." + name + ".alias", alias);
            if (alias != null && alias.length() == 0) alias = null;
            String type = ColumnInfo.findColumnTypeByMIType(ti.getColumnType(i));

            rfi.addColumnInfo(new ColumnInfo(name, alias, type));
        }
        return rfi;
    }

    /**
     * Returns the column names in table order, skipping MapInfo_ID, or an empty list when the
     * layer has no table info.
     */
    private List<String> getAllColumnNamesList(TableLayer li, FeatureLayer mLayer) throws Exception {
        TableInfo tableInfo = mLayer.getTableInfo();
        List<String> listing = new ArrayList<String>();
        if (tableInfo != null) {
            for (int i = 0; i < tableInfo.getColumnCount(); i++) {
                //the MapInfo_ID column is skipped
                if (tableInfo.getColumnName(i).equals("MapInfo_ID")) continue;
                listing.add(tableInfo.getColumnName(i));
            }
        }
        return listing;
    }   
    
    /**
     * Only null and "" count as empty; a whitespace-only string does not.
     */
    public static boolean isEmpty(String value) {
        boolean resultat = false;
        if (value == null) resultat = true;
        else if (value.equals("")) resultat = true;
        return resultat;
    }
}
