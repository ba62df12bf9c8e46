/*
 * Static helpers for the map web services that read or adjust a stored map's state. The zoom,
 * center and bounds readers look up a MapWrapper in MapStore by its instance key and lock it. They
 * then switch the MapJ's distance unit or numeric coordinate system to the caller's choice, read
 * the value, and reset that setting in a finally block so later requests see the map unchanged.
 * Other helpers find the layer carrying the selection theme by matching the localized "selection"
 * label in French or English, escape XML text, map unit abbreviations to LinearUnit constants,
 * create and persist a per-workspace KML token, and build the list of layers a zoom tool may
 * offer.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.MapItemInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.zoomentirelayer.ZoomEntireLayerMapToolInfo;
import com.obbelio.map.ws.entity.LayerStatus;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSUtil {

    /**
     * Shared logger for the failure paths of getPrivateKMLToken and isLayerZoomable.
     */
    private static final Log log = LogFactory.getLog(WSUtil.class);

    /**
     * Returns the layer holding the selection theme, or null if there is none.
     */
    public static FeatureLayer getCurrentLayerWithSelection(MapWrapper mapWrapper) {
        // Both labels are loaded because the selection layer may be named in either language. A
        // missing bundle or "selection" key throws MissingResourceException before any layer is
        // examined.
        PropertyResourceBundle prb_fr = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", Locale.FRENCH);
        PropertyResourceBundle prb_en = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", Locale.ENGLISH);
        String selectionNameRessBundle_fr = prb_fr.getString("selection");
        String selectionNameRessBundle_en = prb_en.getString("selection");
        Layers layers = mapWrapper.getMapJ().getLayers();
        for (int i = 0; i < layers.size(); i++) {
            // The cast assumes every layer in the MapJ is a FeatureLayer. Any other layer type
            // throws ClassCastException.
            FeatureLayer layer = (FeatureLayer) layers.get(i);
            ThemeList themeList = layer.getThemeList();
            for (int j = 0; j < themeList.size(); j++) {
                Theme t = themeList.elementAt(j);
                if (t instanceof SelectionTheme) {
                    // The selection theme's name is used as a layer ID in the workspace geoset,
                    // which links the MapJ theme back to the workspace layer whose name is then
                    // compared.
                    String layerid = t.getName();
                    LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerid);
                    if (li.getName().equals(selectionNameRessBundle_fr) || li.getName().equals(selectionNameRessBundle_en)) {
                        // The first match in MapJ layer order wins; later layers that also carry a
                        // selection theme are never checked.
                        return layer;
                    }

                }
            }
        }
        return null;
    }

    /**
     * Returns the 1-based position of the layer holding the selection theme, or -1 if there is none.
     */
    public static Integer getCurrentLayerIdWithSelection(MapWrapper mapWrapper) {
        // The lookup matches getCurrentLayerWithSelection, but this method reports the layer's
        // position instead of the layer.
        PropertyResourceBundle prb_fr = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", Locale.FRENCH);
        PropertyResourceBundle prb_en = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", Locale.ENGLISH);
        String selectionNameRessBundle_fr = prb_fr.getString("selection");
        String selectionNameRessBundle_en = prb_en.getString("selection");
        Layers layers = mapWrapper.getMapJ().getLayers();
        for (int i = 0; i < layers.size(); i++) {
            FeatureLayer layer = (FeatureLayer) layers.get(i);
            ThemeList themeList = layer.getThemeList();
            for (int j = 0; j < themeList.size(); j++) {
                Theme t = themeList.elementAt(j);
                if (t instanceof SelectionTheme) {
                    String layerid = t.getName();
                    LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerid);
                    if (li.getName().equals(selectionNameRessBundle_fr) || li.getName().equals(selectionNameRessBundle_en)) {
                        // i counts from 0, so a match at the third layer (i = 2) is reported as 3.
                        return i + 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A null s throws NullPointerException. None of the five search patterns contains a regex
     * metacharacter, so replaceAll matches each one literally.
     */
    public static String xmlEscape(String s) {
        // Ampersands must be escaped first; otherwise the "&" inside "&lt;" and the other entities
        // would be escaped again into "&amp;lt;". For example, a<b becomes a&lt;b.
        s = s.replaceAll("&", "&amp;");
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("'", "&apos;");
        // Quotes are replaced last, so He said "hi" becomes He said &quot;hi&quot;, and the & of
        // that entity is not escaped again.
        s = s.replaceAll("\"", "&quot;");
        return s;
    }

    /**
     * @param unit the abbreviation of the linear unit
     * @return the matching linear unit
     */
    public static LinearUnit getLinearUnit(String unit) {
        // is any one of the LinearUnit class linear units Use that
        if (unit.equalsIgnoreCase("km")) { // km --> kilometre
            return LinearUnit.kilometer;
        } else if (unit.equalsIgnoreCase("m")) { // m --> metre
            return LinearUnit.meter;
        } else if (unit.equalsIgnoreCase("cm")) { // cm --> centimeter
            return LinearUnit.centimeter;
        } else if (unit.equalsIgnoreCase("ch")) { // ch --> chain
            return LinearUnit.chain;
        } else if (unit.equalsIgnoreCase("ft")) { // ft --> feet
            return LinearUnit.foot;
        } else if (unit.equalsIgnoreCase("in")) { // in --> inches
            return LinearUnit.inch;
        } else if (unit.equalsIgnoreCase("li")) { // li --> link
            return LinearUnit.link;
        } else if (unit.equalsIgnoreCase("mi") || unit.equalsIgnoreCase("mile")) { // mi --> mile
            return LinearUnit.mile;
        } else if (unit.equalsIgnoreCase("mm")) { // mm --> millimetre
            return LinearUnit.millimeter;
        } else if (unit.equalsIgnoreCase("nmi")) { // nmi --> nauticalMile   
            return LinearUnit.nauticalMile;
        } else if (unit.equalsIgnoreCase("rd")) { // rd --> rod
            return LinearUnit.rod;
        } else if (unit.equalsIgnoreCase("survey foot")) {
            return LinearUnit.surveyFoot;
        } else if (unit.equalsIgnoreCase("yd")) {
            return LinearUnit.yard;
        } else {
            // Full names such as "meter" fail here, as does any unknown text. A null unit fails
            // earlier, with a NullPointerException at the first equalsIgnoreCase.
            throw new RuntimeException("LinearUnit not found \"" + unit + "\", use abreviation");
        }
    }

    /**
     * @param mapInstanceKey
     * @param unit
     * @return
     * @throws Exception
     */
    public static double getZoom(String mapInstanceKey, String unit) throws Exception {
        // The map must already be registered in MapStore. Locking the wrapper keeps concurrent
        // requests on the same map from seeing the temporarily changed unit.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            if (unit == null) {
                // With no unit given, the geoset's display distance unit is used, so the zoom is
                // read in the map's normal unit.
                unit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit()).getAbbreviation();
            }
            MapJ mapJ = mapWrapper.getMapJ();
            try {
                LinearUnit distanceUnit = UnitFactory.createLinearUnit(unit);
                mapJ.setDistanceUnits(distanceUnit);
                return mapJ.getZoom();
            } finally {
                // Runs even if getZoom throws. It resets the unit to the geoset's display unit,
                // not to whatever unit the MapJ held before the call.
                mapJ.setDistanceUnits(UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit()));
            }
        }
    }

    /**
     * @param mapInstanceKey
     * @param srsName
     * @return
     * @throws Exception
     */
    public static DoublePoint getCenter(String mapInstanceKey, String srsName) throws Exception {
        // This follows the same lock, switch, read and reset pattern as getZoom, but applies it to
        // the numeric coordinate system.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            if (srsName == null) {
                // With no srsName given, the SRS name of the display coordinate system is used, so
                // the center is returned in display coordinates.
                srsName = CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys());
            }
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            MapJ mapJ = mapWrapper.getMapJ();
            try {
                mapJ.setNumericCoordSys(coordSys);
                return mapJ.getCenter();
            } finally {
                // The numeric coordinate system is reset to the display coordinate system, not to
                // the one in effect before the call.
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
            }
        }
    }

    /**
     * @param mapInstanceKey
     * @param srsName
     * @return
     * @throws Exception
     */
    public static DoubleRect getBounds(String mapInstanceKey, String srsName) throws Exception {
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            if (srsName == null) {
                srsName = CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys());
            }
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            MapJ mapJ = mapWrapper.getMapJ();
            // Unlike getCenter, the current numeric coordinate system is saved here and restored
            // exactly in the finally block.
            CoordSys backup = mapJ.getNumericCoordSys();
            try {
                mapJ.setNumericCoordSys(coordSys);
                CoordSys coord_display = mapJ.getNumericCoordSys();
                return mapJ.getBounds();
            } finally {
                mapJ.setNumericCoordSys(backup);
            }
        }
    }

    public static String getPrivateKMLToken(Workspace workspace) {
        try {
            String token = workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_KML_PRIVATE_TOKEN);
            // A token is created only on the first call for a workspace; every later call returns
            // the stored value.
            if (token == null) {
                SecureRandom r = new SecureRandom();
                // The token is the decimal text of a random long, so it may begin with a minus
                // sign.
                token = "" + r.nextLong();
                workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_KML_PRIVATE_TOKEN, token);
                // Saving at once means the same token is still returned after the workspace
                // properties are reloaded.
                workspace.saveProperties();
            }
            return token;
        } catch (Exception ex) {
            // Any failure, whether in reading, setting or saving the property, is logged without
            // its exception and yields null, so callers must handle a null token.
            log.error("Error obtaining the private kml token for the project " + workspace.getKey());
            return null;
        }
    }

    public static List<LayerStatus> getZoomableLayers(final MapWrapper mapWrapper, Workspace workspace) {
        List<LayerStatus> result = new ArrayList<LayerStatus>();
        Geoset geoset = workspace.getGeoset();
        synchronized (mapWrapper) {
            // The full geoset is listed only when the layers dialog tool is enabled and the simple
            // layer control is not. Both properties default to "false" when absent.
            if (Boolean.parseBoolean(workspace.getProperty("tool.com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.use", "false")) && !Boolean.parseBoolean(workspace.getProperty("tool.com.obbelio.map.tools.layerssimple.LayerControlSimpleMapToolInfo.use", "false"))) {
                // -- every layer of the geoset is listed
                for (int i = 0; i < geoset.size(); i++) {
                    LayerInterface mi = geoset.layerAt(i);
                    LayerStatus status = new LayerStatus();
                    status.setId(mi.getLayerID());
                    String alias = ToolConfig.getAlias(mi.getLayerID(), workspace);
                    // A blank alias (null, empty or whitespace only) falls back to the layer's own
                    // name.
                    status.setAlias(StringUtils.isBlank(alias) ? mi.getName() : alias);
                    result.add(status);
                }
            } else {
                // -- obtient la liste de layers dans l'ordre d'affichage
                List layersAndGroups = geoset.getLayersAndGroups(true);
                for (int i = 0; i < layersAndGroups.size(); i++) {
                    Object obj = layersAndGroups.get(i);
                    // Layers and groups in this branch are filtered through isLayerZoomable, while
                    // the other branch lists every layer without filtering.
                    if (isLayerZoomable(obj, workspace)) {
                        MapItemInterface mi = (MapItemInterface) obj;
                        LayerStatus status = new LayerStatus();
                        status.setId(mi.getLayerID());
                        String alias = ToolConfig.getAlias(mi.getLayerID(), workspace);
                        status.setAlias(StringUtils.isBlank(alias) ? mi.getName() : alias);
                        result.add(status);
                    }
                }
            }
        }// fin synchronized
        return result;
    }

    public static boolean isLayerZoomable(Object obj, Workspace workspace) {
        // An object qualifies only if it is a MapItemInterface and the zoom-to-entire-layer tool
        // is visible for its layer ID. Anything else falls through to the final false.
        if (obj instanceof MapItemInterface && ToolConfig.isVisible(((MapItemInterface) obj).getLayerID(), ZoomEntireLayerMapToolInfo.class, workspace)) {
            // Table layers and the workspace's own SelectionTheme type, not the imported library
            // SelectionTheme, are zoomable directly.
            if (obj instanceof TableLayer || obj instanceof com.obbelio.map.om.SelectionTheme) {
                return true;
            }

            // a group is zoomable when at least one of its layers is
            if (obj instanceof LayerGroup) {
                try {
                    // Scans every layer in the geoset for members of this group and checks each
                    // member recursively. The first zoomable member ends the search.
                    for (int i = 0; i < workspace.getGeoset().size(); i++) {
                        LayerInterface li = workspace.getGeoset().layerAt(i);
                        if (li.getLayerGroup() != null && li.getLayerGroup().getLayerID() == ((LayerGroup) obj).getLayerID()) {
                            if (isLayerZoomable(li, workspace)) {
                                return true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception stops the scan, and the group is then reported as not zoomable.
                    log.error("Can't determin if the LayerGroup is zoomable", ex);
                }
                return false;
            }
        }
        return false;
    }
}
