/*
 * Builds selection overlays on a MapWrapper's map on the server side, keeping the workspace geoset
 * model and the rendering layer list in step. addSelectionAsTheme registers a SelectionTheme in
 * the geoset under a parent layer. It picks one of three static renditions by geometry type,
 * copies the parent's zoom range and visibility, and inserts the rendering theme first in the
 * parent layer's theme list. addSelectionAsLayer instead creates a separate annotation-backed
 * layer and fills it with the parent's features found by the selection's primary keys.
 * removeOldSelectionTheme removes themes of the kind addSelectionAsTheme creates, matched by their
 * localized selection label.
 */
package com.obbelio.map.tools.browse.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.Theme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddSelection {

    /**
     * Built once at class load; addSelectionAsTheme hands these same instances to each selection
     * theme it creates.
     */
    private static final Rendition POINT_RENDITION = getPointRendition();
    private static final Rendition LINE_RENDITION = getLineRendition();
    private static final Rendition REGION_RENDITION = getRegionRendition();
    /**
     * All six flags are true and the search uses SearchType.mbr; both attribute searches in
     * addSelectionAsLayer use these parameters.
     */
    private static final QueryParams QUERYPARAMS_ALL = new QueryParams(true, true, true, true, true, true, SearchType.mbr);
    private static final Log log = LogFactory.getLog(AddSelection.class);

    /**
     * Draws each selected point as the '!' character of a symbol font at size 12, with a red
     * foreground and background.
     */
    private static Rendition getPointRendition() {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT); //SYMBOL_MODE_FONT
        r.setValue(Rendition.FONT_FAMILY, "MapInfo Cartographic");
        r.setValue(Rendition.FONT_SIZE, 12);
        r.setValue(Rendition.SYMBOL_FOREGROUND, Color.red);
        r.setValue(Rendition.SYMBOL_BACKGROUND, Color.red);
        r.setValue(Rendition.SYMBOL_STRING, String.valueOf('!'));
        return r;
    }

    /**
     * Builds a red dashed stroke (dash 0.5, gap 3.0, offset 3.2) and repeats it as five parallel
     * lines at offsets -2 to 2, so each selected line is drawn as a wide band.
     */
    private static Rendition getLineRendition() {
        Rendition rendSymbol = new RenditionImpl();
        rendSymbol.setValue(Rendition.STROKE_DASHARRAY, new float[]{0.5f, 3.0f});
        rendSymbol.setValue(Rendition.STROKE_DASHOFFSET, 3.2f);
        rendSymbol.setValue(Rendition.STROKE, Color.red);
        Rendition.ParallelLine parallele11 = new Rendition.ParallelLine(-2.0f, rendSymbol);
        Rendition.ParallelLine parallele12 = new Rendition.ParallelLine(-1.0f, rendSymbol);
        Rendition.ParallelLine parallele13 = new Rendition.ParallelLine(0.0f, rendSymbol);
        Rendition.ParallelLine parallele14 = new Rendition.ParallelLine(1.0f, rendSymbol);
        Rendition.ParallelLine parallele15 = new Rendition.ParallelLine(2.0f, rendSymbol);
        Rendition.ParallelLine parallelArray[] = {parallele11, parallele12, parallele13, parallele14, parallele15};
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.STROKE_OPACITY, 1.0f);
        r.setValue(Rendition.STROKE_PARALLELARRAY, parallelArray);
        return r;
    }

    /**
     * Looks up the pattern image first as mapinfo/pat05.GIF, then as lowercase .gif with the same
     * loader, then as uppercase again through the system class loader. If all three lookups fail,
     * regions get a flat red fill at 50% opacity instead of the patterned fill.
     */
    public static Rendition getRegionRendition() {
        Rendition rendSymbol = new RenditionImpl();
        rendSymbol.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.IMAGE); //SYMBOL_MODE_IMAGE
        ClassLoader classLoader = AddSelection.class.getClassLoader();
        String resourcePath = "mapinfo/pat05.GIF";
        Object url = classLoader.getResource(resourcePath);
        if (url == null) {
            resourcePath = "mapinfo/pat05.gif";
            url = classLoader.getResource(resourcePath);
            if (url == null) {
                classLoader = ClassLoader.getSystemClassLoader();
                resourcePath = "mapinfo/pat05.GIF";
                url = classLoader.getResource(resourcePath);
            }
        }
        Rendition r = new RenditionImpl();
        if (url != null) {
            rendSymbol.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.BOX);
            rendSymbol.setValue(Rendition.SYMBOL_BACKGROUND, Color.white);
            rendSymbol.setValue(Rendition.SYMBOL_FOREGROUND, Color.red);
            rendSymbol.setValue(Rendition.SYMBOL_URL, url.toString());
            rendSymbol.setValue(Rendition.FILL_OPACITY, 0.5f);
            r.setValue(Rendition.FILL_OPACITY, 0.5f);
            r.setValue(Rendition.FILL, rendSymbol);
        } else {
            r.setValue(Rendition.FILL, Color.red);
            r.setValue(Rendition.FILL_OPACITY, 0.5f);
        }
        return r;
    }
    

    /**
     * Reads the "selection" key of the browseTable bundle for the given locale; ResourceBundle
     * falls back to the base bundle when no locale-specific file exists, and a missing key throws
     * MissingResourceException.
     */
    private String getSelectionNameByLocale(Locale locale) {
        PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", locale);
        return prb.getString("selection");
    }

    /**
     * Removes every selection theme whose name, read in the preferred locale, matches the
     * selection label in that locale, in French or in English, so themes created under another UI
     * language are also cleared. Other theme kinds and other names are kept.
     */
    public void removeOldSelectionTheme(MapWrapper mapWrapper) {
        Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
        if (locale == null) {
            locale = Tools.getDefaultLocale();
        }
        String selectionLayerName = getSelectionNameByLocale(locale);
        String sel_fr = getSelectionNameByLocale(Locale.FRENCH);
        String sel_en = getSelectionNameByLocale(Locale.ENGLISH);


        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        for (int i = 0; i < geoset.size(); i++) {
            LayerInterface li = geoset.layerAt(i);
            if (li instanceof SelectionTheme) {
                if (li.getName(locale).equalsIgnoreCase(selectionLayerName) || li.getName(locale).equalsIgnoreCase(sel_fr) || li.getName(locale).equalsIgnoreCase(sel_en)) {
                    // The geoset parent ID is the string key of the parent layer in the map's
                    // layer list, the same key addSelectionAsTheme looks up.
                    String parentLayerID = geoset.getParentLayerID(li) + "";
                    FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(parentLayerID);
                    // addSelectionAsTheme names the rendering theme with the selection layer ID,
                    // so that ID finds it here; the result is null when the theme is already gone.
                    Theme theme = layer.getThemeList().getTheme(li.getLayerID() + "");
                    geoset.remove(li);
                    // Steps back because removing shifts the following layers down one index;
                    // without it, the layer after a removed one would be skipped.
                    i--;
                    if (theme != null) {
                        layer.getThemeList().remove(theme);
                    }
                }
            }
        }
    }

    /**
     * Passes 0 so that the geometry type is detected from the parent layer's features.
     */
    public int addSelectionAsTheme(Selection mapJSel, String parentLayerID, MapWrapper mapWrapper) throws Exception {
        return addSelectionAsTheme(mapJSel, parentLayerID, mapWrapper, 0);
    }

    /**
     * in server Side, add new Theme for the selection
     */
    public int addSelectionAsTheme(Selection mapJSel, String parentLayerID, MapWrapper mapWrapper, int pGeometry) throws Exception {
        // A nonzero pGeometry must be one of the Geometry TYPE_ constants; any other value ends in
        // the unknown-type exception below.
        LayerInterface parentLI = mapWrapper.getWorkspace().getGeoset().findLayerByID(parentLayerID);
        SelectionTheme selectionTheme = new SelectionTheme();
        // The theme is registered in the geoset before its type is known, which is why the
        // unknown-type branch has to remove it again.
        mapWrapper.getWorkspace().getGeoset().addNewThemeToTable(parentLayerID, selectionTheme);
        Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
        LayerInterface selectionLI = mapWrapper.getWorkspace().getGeoset().findLayerByID(selectionTheme.getLayerID());
        selectionLI.getName(locale);

        // The rendering theme is named with the geoset layer ID, the key removeOldSelectionTheme
        // later uses to find it in the theme list.
        com.zalberio.theme.SelectionTheme mapJSelTheme = new com.zalberio.theme.SelectionTheme(selectionTheme.getLayerID() + "");
        mapJSelTheme.setSelection(mapJSel);
        FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(parentLayerID);
        //Setting the rendition
        Rendition rend = new RenditionImpl();
        // Zero means no type was found and leads to the else branch below.
        int type = 0;
        if (pGeometry != 0) {
            type = pGeometry;
        } else {
            Geometry geometry = null;
            // Only the first feature that has a geometry decides the type, so a layer mixing
            // points and regions gets the rendition of whichever comes first. An empty layer, or
            // one with no geometries, leaves type at 0.
            FeatureSet fs = layer.searchAll(null, QueryParams.GEOM_ONLY_PARAMS);
            try {
                Feature feature = fs.getNextFeature();
                geometry = feature != null ? feature.getGeometry() : null;
                // skip features without geometry
                while (geometry == null && feature != null && (feature = fs.getNextFeature()) != null) {
                    geometry = feature.getGeometry();
                }
                if (geometry != null) {
                    type = geometry.getType();
                }
            } finally {
                // Disposed in finally so the search result is released even if reading a feature
                // throws.
                fs.dispose();
            }
        }
        if (type == Geometry.TYPE_POINT) { // point
            rend = POINT_RENDITION;
        } else if (type == Geometry.TYPE_LINE) { // line
            rend = LINE_RENDITION;
        } else if (type == Geometry.TYPE_REGION) { // region
            rend = REGION_RENDITION;
        } else {
            // Undoes the geoset registration so a failed call leaves no orphan selection theme in
            // the workspace.
            mapWrapper.getWorkspace().getGeoset().remove(selectionTheme);
            throw new RuntimeException("Geometry type unknown");
        }
        mapJSelTheme.setRendition(rend);

        // Copies the parent's zoom limits into both models: the rendering theme gets Distances in
        // the parent's unit, and the geoset theme gets a ZoomRange with min and max narrowed to
        // float.
        if (parentLI.getZoomRange() != null) {
            LinearUnit unit = UnitFactory.createLinearUnit(parentLI.getZoomRange().getUnit());
            double zoomMin = parentLI.getZoomRange().getMin();
            double zoomMax = parentLI.getZoomRange().getMax();
            mapJSelTheme.setZoom(parentLI.getZoomRange().isActive());
            mapJSelTheme.setZoomMax(new Distance(zoomMax, unit));
            mapJSelTheme.setZoomMin(new Distance(zoomMin, unit));
            selectionTheme.setZoomRange(new ZoomRange((float) zoomMin, (float) zoomMax, parentLI.getZoomRange().getUnit(), parentLI.getZoomRange().isActive()));
        }
        // The selection takes the parent's visibility at creation time only.
        selectionTheme.setVisible(parentLI.isVisible());
        mapJSelTheme.setEnabled(parentLI.isVisible());
        // Index 0 puts the selection first in the parent's theme list.
        layer.getThemeList().insert(mapJSelTheme, 0);
        selectionTheme.setTheme(mapJSelTheme);
        // The returned ID identifies both the new geoset entry and the rendering theme's name.
        return selectionTheme.getLayerID();
    }

    /**
     * Creates a standalone layer named selectionName that holds the parent's features whose
     * primary keys are in mapJSel, limited to the columns in columnsName, and returns the new
     * layer's geoset ID. The geoset table and layer are registered first; the map layer is then
     * inserted at position 0, keyed by that ID.
     */
    public int addSelectionAsLayer(Selection mapJSel, MapWrapper mapWrapper, String selectionName, String layerId, Vector columnsName) throws Exception {
        SelectionTable selectionTable = new SelectionTable();
        selectionTable.setSourceTableName(mapWrapper.getWorkspace().getGeoset().findLayerByID(layerId).getName());

        TableLayer selectionLayer = new TableLayerImpl(selectionName);
        selectionLayer.setLabel(Label.getDefaultLabel());
        mapWrapper.getWorkspace().addTable(selectionName, selectionTable);
        mapWrapper.getWorkspace().getGeoset().insertNewLayer(selectionLayer);

        Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
        selectionLayer.getName(locale);

        //Creation and add of the MapJ view of the selection
        FeatureLayer mapJLayer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(layerId);
        // Descriptor and provider are paired as the note below requires: the new layer is an
        // annotation table whose schema is copied from the parent layer.
        AnnotationTableDescHelper annTDHelper = new AnnotationTableDescHelper(selectionName);
        //Note that an AnnotationTableDescHelper should only be used with an AnnotationDataProviderHelper.
        TableInfo ti = mapJLayer.getTableInfo();
        //Copy the TableInfo and reset its private bounds field through reflection.
        
        TableInfoImpl tii = new TableInfoImpl(ti);
        
        
        // Clears the copy's private m_bounds field; any reflection failure is only logged, and the
        // copy then keeps the parent's bounds.
        try {
            java.lang.Class c = tii.getClass();
            Field f = c.getDeclaredField("m_bounds");
            f.setAccessible(true);
            f.set(tii, null);
        } catch (NoSuchFieldException ex) {
            log.error("Impossible! MapXTreme a trop changé! Error resetting getBounds dans TableInfoImpl", ex);
        } catch (IllegalArgumentException ex) {
            log.error("Error resetting getBounds dans TableInfoImpl", ex);
        } catch (IllegalAccessException ex) {
            log.error("Error resetting getBounds dans TableInfoImpl", ex);
        }
        // The new table uses the map's display coordinate system rather than the parent's.
        tii.setCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
        AnnotationDataProviderHelper annDPHelper = new AnnotationDataProviderHelper(tii);
        LocalDataProviderRef localDPRef = new LocalDataProviderRef(annDPHelper);
        // The new layer is inserted at index 0 and named with the geoset layer ID, so both models
        // share one key.
        FeatureLayer newMapJLayer = (FeatureLayer) mapWrapper.getMapJ().getLayers().insertLayer(localDPRef, annTDHelper, 0, "" + selectionLayer.getLayerID());
        newMapJLayer.setSelectable(selectionLayer.isSelectable());

        FeatureSet ftrSet = null;
        try {

            // Builds one equality condition per primary-key column of the parent table, in the
            // table's key order.
            int[] keyColumnsIndexes = mapJLayer.getTableInfo().getPrimaryKeyInfo();
            List attNames = new ArrayList();
            List attOperators = new ArrayList();

            for (int index : keyColumnsIndexes) {
                attNames.add(mapJLayer.getTableInfo().getColumnName(index));
                attOperators.add(AttOperator.eq);
            }

            List attTuples = new ArrayList();
            // Each selected key becomes one tuple of its attribute values in iteration order; that
            // order must line up with attNames for the equality match.
            for (PrimaryKey ps : mapJSel.getPrimaryKeys()) {
                Iterator<Attribute> it = ps.getAttributeIterator();
                AttTuple tuple = new AttTuple();

                while (it.hasNext()) {
                    Attribute attr = it.next();
                    tuple.add(attr);
                }
                attTuples.add(tuple);
            }

            // Copies the Vector into a String list; a non-String element would throw
            // ArrayStoreException here.
            List columns = Arrays.asList(columnsName.toArray(new String[columnsName.size()]));

            ftrSet = mapJLayer.searchByAttributes(columns, attNames, attOperators, attTuples, QUERYPARAMS_ALL);
            ftrSet.dispose();
            // Only this second result set is added to the new layer; the finally block disposes it
            // after copying.
            ftrSet = mapJLayer.searchByAttributes(columns, attNames, attOperators, attTuples, QUERYPARAMS_ALL);

            // A failure to copy the features is logged at info level and swallowed, so the call
            // still returns the ID of a layer that may be empty.
            try {
                newMapJLayer.addFeatureSet(ftrSet);
            } catch (Exception ex) {
                log.info("Unable to add feature to this layer");
            }
        } finally {
            if (ftrSet != null) {
                try {
                    // Errors during disposal are ignored so they cannot hide the result or an
                    // earlier exception.
                    ftrSet.dispose();
                } catch (Exception ex) {
                }
            }
        }
        return selectionLayer.getLayerID();
    }
}
