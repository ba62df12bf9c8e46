/*
 * Builds an OpenStreetMap-style tiled base layer whose settings all come from workspace
 * properties. The constructor reads each key with its paired default string, parses the booleans
 * and the transparency integer, and passes them to the inherited setters. Five flags record which
 * tile styles are enabled, and calculateTypesCount turns them into a count stored with
 * setTypeCount. The flag setters only store a value, so code that changes a flag after
 * construction has to call calculateTypesCount again for the count to follow.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.Workspace;

public class OSMLayer extends BaseLayer {

    public static String TYPE_MAPNIK = "mapnik";

    public static String TYPE_OSMARENDER = "osmarender";

    public static String TYPE_CYCLEMAP = "cyclemap";

    public static String TYPE_MAPQUEST = "mapquest";

    public static String TYPE_OBBELIO = "obbelio";

    /**
     * Each property key below is paired with a _DEFAULT string that workspace.getProperty returns
     * when the key is absent; all but the layer-control key default to "false".
     */
    public static String WORKSPACE_PROPERTY_ACTIVE = "display.layer.osm.active";

    public static String WORKSPACE_PROPERTY_ACTIVE_DEFAULT = "false";

    public static String WORKSPACE_PROPERTY_LAYER_CONTROL = "display.layer.osm.layercontrol";

    public static String WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT = "true";

    public static String WORKSPACE_PROPERTY_LAYER_MAPNIK = "display.layer.osm.mapnik";

    public static String WORKSPACE_PROPERTY_LAYER_MAPNIK_DEFAULT = "false";

    public static String WORKSPACE_PROPERTY_LAYER_OSMARENDER = "display.layer.osm.osmarender";

    public static String WORKSPACE_PROPERTY_LAYER_OSMARENDER_DEFAULT = "false";

    public static String WORKSPACE_PROPERTY_LAYER_CYCLEMAP = "display.layer.osm.cyclemap";

    public static String WORKSPACE_PROPERTY_LAYER_CYCLEMAP_DEFAULT = "false";

    public static String WORKSPACE_PROPERTY_LAYER_MAPQUEST = "display.layer.osm.mapquest";

    public static String WORKSPACE_PROPERTY_LAYER_MAPQUEST_DEFAULT = "false";

    public static String WORKSPACE_PROPERTY_LAYER_OBBELIO = "display.layer.osm.obbelio";

    public static String WORKSPACE_PROPERTY_LAYER_OBBELIO_DEFAULT = "false";

    /**
     * One flag per tile style; the number of flags set to true becomes the layer's type count.
     */
    protected boolean mapnik;

    protected boolean osmarender;

    protected boolean cyclemap;

    protected boolean mapquest;

    protected boolean obbelio;

    public OSMLayer(Workspace workspace) throws Exception {
        super();
        // The tiled type is fixed here, while the base layer type and the default layer come from
        // inherited property keys.
        setTiledLayerType(BASE_LAYER_TYPE_TILED_OSM);
        setBaseLayerType(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_TYPE, WORKSPACE_PROPERTY_LAYER_TYPE_DEFAULT));
        // Boolean.valueOf(String) gives true only for "true" in any letter case, so a stored "yes"
        // or "1" turns the option off rather than failing.
        setActive(Boolean.valueOf(
                workspace.getProperty(WORKSPACE_PROPERTY_ACTIVE, WORKSPACE_PROPERTY_ACTIVE_DEFAULT)).booleanValue());
        setVisibilityLayerControl(Boolean.valueOf(
                workspace.getProperty(WORKSPACE_PROPERTY_LAYER_CONTROL, WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT))
                .booleanValue());
        setTransparent(Boolean.valueOf(
                workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENT, WORKSPACE_PROPERTY_TRANSPARENT_DEFAULT))
                .booleanValue());
        // The transparency text must be a decimal integer: a value such as "0.5" makes the Integer
        // constructor throw NumberFormatException, which propagates out of this constructor.
        setTransparency(new Integer(workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENCY,
                WORKSPACE_PROPERTY_TRANSPARENCY_DEFAULT)).intValue());
        setMapnik(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_MAPNIK, WORKSPACE_PROPERTY_LAYER_MAPNIK_DEFAULT))
                .booleanValue());
        setOsmarender(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_OSMARENDER,
                WORKSPACE_PROPERTY_LAYER_OSMARENDER_DEFAULT)).booleanValue());
        setCyclemap(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_CYCLEMAP,
                WORKSPACE_PROPERTY_LAYER_CYCLEMAP_DEFAULT)).booleanValue());
        setMapquest(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_MAPQUEST,
                WORKSPACE_PROPERTY_LAYER_MAPQUEST_DEFAULT)).booleanValue());
        setObbelio(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_OBBELIO, WORKSPACE_PROPERTY_LAYER_OBBELIO_DEFAULT))
                .booleanValue());
        setDefault(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_DEFAULT, WORKSPACE_PROPERTY_LAYER_DEFAULT_DEFAULT));

        // Runs last because it reads the five flags set above; called earlier, it would count only
        // their initial false values.
        calculateTypesCount();
    }

    public boolean isMapquest() {
        return mapquest;
    }

    public void setMapquest(boolean mapquest) {
        this.mapquest = mapquest;
    }

    public boolean isMapnik() {
        return mapnik;
    }

    public void setMapnik(boolean mapnik) {
        this.mapnik = mapnik;
    }

    public boolean isOsmarender() {
        return osmarender;
    }

    public void setOsmarender(boolean osmarender) {
        this.osmarender = osmarender;
    }

    public boolean isCyclemap() {
        return cyclemap;
    }

    public void setCyclemap(boolean cyclemap) {
        this.cyclemap = cyclemap;
    }

    public boolean isObbelio() {
        return obbelio;
    }

    public void setObbelio(boolean obbelio) {
        this.obbelio = obbelio;
    }

    /**
     * Counts the enabled tile styles one by one; with mapnik and cyclemap true and the other three
     * false, n ends at 2, and with none enabled it is 0.
     */
    public void calculateTypesCount() {
        int n = 0;
        if (isMapnik()) {
            n++;
        }
        if (isOsmarender()) {
            n++;
        }
        if (isCyclemap()) {
            n++;
        }
        if (isObbelio()) {
            n++;
        }
        if (isMapquest()) {
            n++;
        }
        setTypeCount(n);
    }

}
