/*
 * Runs a SelectBy query and records the primary keys of matching features in a MapJ Selection,
 * which is then shown as a selection theme. setMapWrapper and setSelectBy must be called before
 * execute; continueSelection, layerId, maxSelection and geometryType are optional. execute finds
 * the existing selection theme layer by a localized name. It then either extends that selection on
 * the theme's parent layer, or clears it and starts over on the given layer or on the first layer
 * whose query yields features. select does the per-layer query, key toggling and theme creation.
 */
package com.obbelio.map.tools.browse.select;

import com.obbelio.map.dp.advancedstyle.AdvancedStyleTableDescHelper;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.GeometryDependent;
import com.obbelio.map.tools.browse.server.AddSelection;
import com.obbelio.servlets.Command;
import com.obbelio.util.Tools;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectByCommand implements Command, GeometryDependent {

    
    private final static Log log = LogFactory.getLog(SelectByCommand.class);

    /**
     * -1 turns off trimming. Any other value makes select drop one selected entry after each query
     * while the wrapper's selection count exceeds it.
     */
    private Integer maxSelection=-1;

    private MapWrapper mapWrapper;

    /**
     * execute may set this to false when layerId names a different layer. The change stays in the
     * field for later calls on the same instance.
     */
    private boolean continueSelection;
    
    private SelectBy select;
    
    /**
     * Used as a key into the MapJ layers and, when continuing a selection, parsed as an int. A
     * non-numeric value then throws NumberFormatException.
     */
    private String layerId;
    
    private AddSelection addSelection = new AddSelection();


    /**
     * Reads the "selection" key from the browseTable bundle for the given locale. This is the name
     * under which the selection theme layer is looked up.
     */
    private String getSelectionNameByLocale (Locale in_locale) {
        PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", in_locale);
        return  prb.getString("selection");
    }

    public void execute() throws Exception {
        if (!isReadyToCallExecute()) {
            throw new Exception("Command not ready");
        }
        
        Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
        if (locale == null) {
            locale =  Tools.getDefaultLocale();
        }
        String selectionNameRessBundle = getSelectionNameByLocale(locale);
        com.obbelio.map.om.Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        LayerInterface selectionLayer = geoset.findLayerByName(selectionNameRessBundle);
        // Falls back to the theme name in the other language: a French locale tries the English
        // name, and every other locale tries the French name.
        if (selectionLayer == null) {
            if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                selectionLayer = geoset.findLayerByName(getSelectionNameByLocale(Locale.ENGLISH));                
            } else {
                selectionLayer = geoset.findLayerByName(getSelectionNameByLocale(Locale.FRENCH));                                
            }
        }
        
        // Used only for a new selection; when continuing, it is replaced by the existing theme's
        // own Selection.
        Selection mapJSelection = new Selection();
        mapJSelection.addSelectionListener(mapWrapper);

        // if layerid set, override ajouter à la sélection if layer is different that current selection
        if (selectionLayer != null && continueSelection && layerId != null) {
            
            LayerInterface parentLayer = ((ThemeLayer)selectionLayer).getParent();
            // Example: the selection theme sits under layer 5 and layerId is "7", so
            // continueSelection becomes false and the old selection is discarded.
            if (parentLayer.getLayerID() != Integer.parseInt(layerId)) {
                continueSelection = false;
            }
                
        }
        if (selectionLayer != null && continueSelection) {
             LayerInterface parentLayer = ((ThemeLayer)selectionLayer).getParent();
             ((FeatureLayer)mapWrapper.getMapJ().getLayers().get(parentLayer.getLayerID()+"")).getThemeList();
             // The selection theme is looked up in the parent FeatureLayer's theme list by its
             // layer ID as a string, and is cast to SelectionTheme.
             Theme theme = ((FeatureLayer)mapWrapper.getMapJ().getLayers().get(parentLayer.getLayerID()+"")).getThemeList().getTheme(selectionLayer.getLayerID()+"");
             mapJSelection = ((SelectionTheme)theme).getSelection();
             // The old theme is removed only when the query found features; otherwise the existing
             // selection stays as it is.
             if (select((FeatureLayer)mapWrapper.getMapJ().getLayers().get(parentLayer.getLayerID()+""), mapJSelection)) {
                 addSelection.removeOldSelectionTheme(mapWrapper);
             }
        } else {
            // Starting over: the wrapper is notified with null and the old theme is removed before
            // any query runs.
            mapWrapper.selectionChanged(null);
            addSelection.removeOldSelectionTheme(mapWrapper);

            Layers layers = mapWrapper.getMapJ().getLayers();
        

        
            if (layerId != null) {
                select((FeatureLayer) layers.get(layerId), mapJSelection);
                
            } else {    
                // Layers are tried in index order until one returns true. A layer that throws is
                // logged and skipped, so later layers are still tried.
                for (int i=0; i!=layers.size(); ++i) {
                    try {
                        if(select((FeatureLayer) layers.get(i), mapJSelection)) {
                            break;
                        }
                    } catch (Exception e) {
                        log.error("", e);
                    }
                } // for i
            }
        }
        // Sets the numeric coordinate system back to the display one once all queries are done;
        // select also sets it before each query.
        mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
    } // execute()
    
    /**
     * Returns true only when the query gave at least one feature. Non-selectable layers, and
     * layers hidden at the current zoom, return false without querying.
     */
    private boolean select(FeatureLayer layer, Selection mapJSelection) throws Exception {
        if (!layer.isSelectable()) {
            return false;
        }
        LayerInterface layerI = mapWrapper.getWorkspace().getGeoset().findLayerByID(layer.getName());

        if (!checkLayerInterfaceVisibleWithinZoom(layerI)) {
            return false;
        }
        mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
        // The rendering flag is on only for this query. It is always reset afterwards, also when the query fails.
        if (layer.getTableDescHelper() instanceof AdvancedStyleTableDescHelper) {
            ((AdvancedStyleTableDescHelper) layer.getTableDescHelper())
                    .setRendering(true);
        }
        FeatureSet featureSet;
        // If the query throws, the rendering flag is cleared here, because the finally block below
        // covers only the later try. The exception is then rethrown.
        try {
            featureSet = select.select(layer);
        } catch (Exception e) {
            if (layer.getTableDescHelper() instanceof AdvancedStyleTableDescHelper) {
                ((AdvancedStyleTableDescHelper) layer.getTableDescHelper())
                        .setRendering(false);
            }
            throw e;
        }
        
        try {
            boolean foundObjects = false;
            TableInfo layerTi = layer.getTableInfo();
            TableInfo fsTi = featureSet.getTableInfo();

            List<String> cols = new ArrayList<String>();
            TableInfo ti = featureSet.getTableInfo();
            
            int[] primaryKeyInfo = ti.getPrimaryKeyInfo();
            if (primaryKeyInfo != null) {
                for (int i = 0; i < primaryKeyInfo.length; i++) {
                    cols.add(ti.getColumnName(primaryKeyInfo[i]));
                }
            }

            Feature feature;
            while ((feature = featureSet.getNextFeature()) != null) {
                foundObjects = true;
                PrimaryKey pk = null;
                // see if can create a pk from the layer
                try {
                    // Builds the key from the layer table's primary-key columns, matched by name
                    // in the feature set's columns. Any exception is logged, and the feature's own
                    // key is used instead.
                    Attribute[] attributes = new Attribute[layerTi.getPrimaryKeyInfo().length];
                    for (int i=0; i!=layerTi.getPrimaryKeyInfo().length; ++i) {
                        int idx = fsTi.getColumnIndex(layerTi.getColumnName(layerTi.getPrimaryKeyInfo()[i]));
                        attributes[i] = feature.getAttribute(idx);
                        
                    }
                    pk = new com.zalberio.dp.PrimaryKey(attributes);
                } catch (Exception e) {
                    log.error("hack failed!", e);
                    pk = feature.getPrimaryKey();
                }
                // Toggles the key: querying a feature that is already selected removes it.
                // Example: clicking the same feature twice leaves it unselected.
                if (mapJSelection.contains(pk) == false) {
                    mapJSelection.add(pk);
                } else {
                    mapJSelection.remove(pk);
                }
                
            }
            // With no features, nothing is added as a theme, but the finally block still runs.
            if (!foundObjects) {
                return false;
            }

            addSelection.addSelectionAsTheme(mapJSelection, layerI.getLayerID()+"", mapWrapper, getGeometryType());
  
            return true;
        } finally {
            if (layer.getTableDescHelper() instanceof AdvancedStyleTableDescHelper) {
                ((AdvancedStyleTableDescHelper) layer.getTableDescHelper())
                        .setRendering(false);
            }
            // remove older selection too
            if (!maxSelection.equals(-1) && maxSelection.intValue() < mapWrapper.getSelectionCount()) {
                // Only one entry is removed per call. Example: with maxSelection 3 and 5 selected,
                // the first list entry goes and 4 remain.
                mapWrapper.getSelectionObject().remove((PrimaryKey) mapWrapper.getSelectionsList().get(0));
            }
            
            // Disposed only after every feature has been read and the theme added.
            featureSet.dispose();

        }
    }
    
    public void setContinueSelection(boolean continueSelection) {
        this.continueSelection = continueSelection;
    }
  
    public void setMapWrapper(MapWrapper mapWrapper) {
        this.mapWrapper = mapWrapper;
    }
    public void setSelectBy(SelectBy select) {
        this.select = select;
    }



    /**
     * A zoom layer must be visible and the current zoom must lie within its min and max zoom, both
     * ends inclusive. Example: min 1000, max 5000, zoom 5000 counts as visible. Other layers use
     * only their visible flag.
     */
    private boolean checkLayerInterfaceVisibleWithinZoom(LayerInterface layerI)  throws Exception {
        MapJ mapJ = mapWrapper.getMapJ();
        if (layerI.isZoomLayer()) {
            FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(layerI.getLayerID()+"");
            boolean visible = true; 
            visible =  (layerI.isVisible() && layer.getMinZoom().getScalarValue() <= mapJ.getZoom() &&
                     layer.getMaxZoom().getScalarValue() >= mapJ.getZoom());
            return visible;
        } else {
            return layerI.isVisible();
        }
    }


    /**
     * execute throws when this is false.
     */
    public boolean isReadyToCallExecute() {
        if (mapWrapper != null && select != null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing, so every field, including a continueSelection turned off by execute, keeps its
     * value.
     */
    public void reset() {
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }
    
    /**
     * Passed to addSelectionAsTheme when the selection theme is created; it defaults to
     * DEFAULT_GEOMETRY.
     */
    public int getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(int geometryType) {
        this.geometryType = geometryType;
    }

    /**
     * Passing -1 turns off trimming of the selection.
     */
    public void setMaxSelection(Integer pMax) {
        maxSelection = pMax;
    }

    private int geometryType = DEFAULT_GEOMETRY;

}
