/*
 * Reads, replaces, extends and clears the feature selection of map instances that MapStore keeps
 * under a string key. A selection lives as a SelectionTheme on a FeatureLayer, and the private
 * getSelection(FeatureLayer) takes the last such theme on that layer. Reading turns the selected
 * primary keys into an attribute search and streams the resulting features as XML through a SAX
 * identity TransformerHandler. Writing builds a Selection from parsed XML, an attribute search, a
 * map-coordinate region or screen pixels, and AddSelection attaches it as a theme. Every method
 * that changes a selection does so while synchronized on the map's MapWrapper, and each FeatureSet
 * fetched here is disposed in a finally block unless a new layer takes it over.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.browse.select.FeatureFilterPartial;
import com.obbelio.map.tools.browse.select.FilteredFeatureSet;
import com.obbelio.map.tools.browse.select.SelectByCommand;
import com.obbelio.map.tools.browse.select.SelectByRegion;
import com.obbelio.map.tools.browse.server.AddSelection;
import com.obbelio.map.ws.util.AnnotationUtil;
import com.obbelio.map.ws.util.FeatureSetUtils;
import com.obbelio.map.ws.util.FeatureSetXMLWriter;
import com.obbelio.map.ws.util.GeometryDependentHelper;
import com.obbelio.map.ws.util.WSUtil;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.util.DoublePoint;

import java.io.StringWriter;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class FeatureSetService implements Remote {

    private static final Log log = LogFactory.getLog(FeatureSetService.class);

    /**
     * Partial search with all five flags off; the constructor then turns on primary-key retrieval,
     * and the region search below uses it.
     */
    private static final QueryParams QP_SIMPLE = new QueryParams(
            SearchType.partial, false, false, false, false, false);
    /**
     * Partial search with the first two flags on, used only for the rectangle fallback whose
     * result is then filtered by the region.
     */
    private static final QueryParams QP_COMPLEX = new QueryParams(
            SearchType.partial, true, true, false, false, false);

    public FeatureSetService() {
        // This changes the shared static instance, so each construction sets it again on the same
        // object, and every instance sees it once any instance exists.
        QP_SIMPLE.setPrimaryKey(true);
    }

    /**
     * Retrieves the number of selected items in a map.
     * 
     * @param {String} mapInstanceKey -&gt; Instance of the map server name.
     * @returns {int} Size of the selected items.
     */
    public int getSelectionSize(String mapInstanceKey) throws RemoteException {
        log.debug("WebServices, FeatureSetService.getSelectionSize: " + mapInstanceKey);

        // Stays 0 when no layer holds a selection, when the selection has no keys, or when any
        // exception is caught, since failures are only logged.
        int nbSelections = 0;

        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            FeatureLayer parentLayer = WSUtil.getCurrentLayerWithSelection(mapWrapper);

            if (parentLayer != null) {
                Selection selection = getSelection(parentLayer);
                // The count is the number of primary keys in the last selection theme of the layer
                // that holds the selection.
                PrimaryKey[] keys = selection.getPrimaryKeys();
                if (keys != null) {
                    nbSelections = keys.length;
                }
            }
        } catch (Exception ex) {
            // Logs through java.util.logging rather than the commons log field, and swallows the
            // exception so callers get 0.
            Logger.getLogger(FeatureSetService.class.getName()).log(Level.SEVERE, null, ex);
        }

        return nbSelections;
    }

    /**
     * Retrieves the selected items in a map.
     * 
     * @param {String} mapInstanceKey -&gt; Instance of the map server name.
     * @returns {String} XML selections.
     */
    public String getSelection(String mapInstanceKey, boolean geometry) throws RemoteException {
        log.debug("WebServices, FeatureSetService.getSelection: " + mapInstanceKey + ", " + geometry);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            FeatureLayer parentLayer = WSUtil.getCurrentLayerWithSelection(mapWrapper);
            // An empty feature-set element stands for "nothing selected", both here and when the
            // selection has no keys.
            if (parentLayer == null) {
                return "<MIFeatureSet/>";
            }

            // The identity TransformerHandler turns the SAX events it receives into XML text in
            // the StringWriter, so no DOM is built.
            StringWriter writer = new StringWriter();
            StreamResult sr = new StreamResult(writer);
            TransformerFactory transFact = TransformerFactory.newInstance();
            SAXTransformerFactory saxTransFact = (SAXTransformerFactory) transFact;
            TransformerHandler transHand = saxTransFact.newTransformerHandler();

            transHand.setResult(sr);

            FeatureSet fs = null;
            try {
                fs = getFeatureSet(parentLayer, geometry);
                if (fs == null) {
                    return "<MIFeatureSet/>";
                }

                FeatureSetXMLWriter fsxt = new FeatureSetXMLWriter(fs, parentLayer.getTableInfo());

                fsxt.setContentHandler(transHand);
                // No input source is passed; the writer has only the feature set and table info
                // given to its constructor to emit as SAX events into transHand.
                fsxt.parse((InputSource) null);
            } finally {
                // The feature set is disposed whether or not writing succeeded; the return in the
                // try block still runs this first.
                if (fs != null) {
                    fs.dispose();
                    fs = null;
                }
            }
            return writer.toString();
        } catch (Exception e) {
            log.error("", e);
            // Every failure reaches the caller as a RemoteException with an empty message and the
            // original cause attached.
            throw new RemoteException("", e);
        }
    }

    /**
     * Sets the selection on the map.
     * 
     * @param {String} mapInstanceKey -&gt; Instance of the map server name.
     * @param {String} layerID -&gt; layer id to set the selection on
     * @param {String} XMLFeatureSet -&gt; XML string representation of the feature
     *        set to set on the map.
     */
    public void setSelection(String mapInstanceKey, String layerID, String XMLFeatureSet, boolean append) throws RemoteException {
        log.debug("WebServices, FeatureSetService.setSelection: " + mapInstanceKey + ", " + layerID + ", " + XMLFeatureSet + ", "+append);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            // The lock keeps concurrent calls on the same map from interleaving theme removal,
            // selection building and theme addition.
            synchronized (mapWrapper) {
                // This is whichever layer currently holds a selection, which need not be the layer
                // named by layerID.
                FeatureLayer layer = WSUtil.getCurrentLayerWithSelection(mapWrapper);

                MapJ mapJ = mapWrapper.getMapJ();
                Layers layers = mapJ.getLayers();
                mapWrapper.getWorkspace().getGeoset();
                // An unknown layerID leaves featLayer null, and the getName call below then fails
                // into the RemoteException.
                FeatureLayer featLayer = (FeatureLayer) layers.get(layerID);

                Selection selection = null;
                if (layer != null) {
                    selection = getSelection(layer);
                }

                AddSelection addSelection = new AddSelection();
                // Worked out before the selection is replaced: true only when a selection exists
                // and append is set, in which case the parsed features go into the Selection
                // already attached to its theme and no new theme is made.
                boolean keepTheme = selection != null && append;

                // Without append the old theme is removed first, so the new one added below
                // replaces it rather than stacking on it.
                if (selection != null && !append) {
                    addSelection.removeOldSelectionTheme(mapWrapper);
                }

                FeatureSet fs = null;
                try {
                    log.debug("Parsing featureset for layer: " + featLayer.getName());
                    // The feature set is built from the XML alone; the layer is not used by the
                    // parse.
                    fs = parseFeatureSet(XMLFeatureSet, featLayer);
                    // Example: append=false always starts a fresh Selection; append=true with no
                    // existing selection also starts one, and it gets a new theme because
                    // keepTheme is false.
                    if (selection == null || !append) {
                        selection = new Selection();
                    }

                    selection.add(fs);
                } finally {

                    // Disposed right after being added, whether or not the add succeeded.
                    if (fs != null) {
                        fs.dispose();
                        fs = null;
                    }
                }

                // A new theme goes on the layer named by layerID; an appended selection keeps
                // its existing theme.
                if (!keepTheme) {
                    addSelection.addSelectionAsTheme(selection, featLayer.getName(), mapWrapper);
                }
            }
        } catch (Exception e) {
            log.error("Unable to setSelection", e);
            throw new RemoteException("Unable to setSelection: " + e.getMessage(), e);
        }
    }

    /**
     * Retrieves the selected items in a map.
     * 
     * @param {FeatureLayer} parentLayer -&gt; Layer to retrieve the feature set
     *        from.
     * @returns {FeatureSet} Selected items.
     */
    private FeatureSet getFeatureSet(FeatureLayer parentLayer, boolean useGeometry) throws Exception {
        // look up the selected features by their primary key attributes
        Selection selection = getSelection(parentLayer);
        PrimaryKey[] keys = selection.getPrimaryKeys();

        FeatureSet fs = null;
        // No keys means nothing to query; the caller turns this null into the empty feature-set
        // element.
        if (keys == null || keys.length == 0) {
            return null;
        }
        TableInfo tableInfo = parentLayer.getTableInfo();

        ArrayList attNames = new ArrayList();
        ArrayList attOperators = new ArrayList();
        // getPrimaryKeyInfo gives the column indices of the key; each key column is matched with
        // equality.
        int[] keysIndex = tableInfo.getPrimaryKeyInfo();
        for (int i = 0; i < keysIndex.length; i++) {
            attNames.add(tableInfo.getColumnName(keysIndex[i]));
            attOperators.add(AttOperator.eq);
        }

        ArrayList attTuples = new ArrayList();
        // One tuple per selected key, holding its values in key-column order to line up with
        // attNames. Example: a key of columns A and B with three selected features gives attNames
        // [A, B], operators [eq, eq] and three two-value tuples.
        for (int i = 0; i < keys.length; i++) {
            AttTuple attTuple = new AttTuple();
            for (int j = 0; j < keys[i].getAttributeCount(); j++) {
                Attribute att1 = (Attribute) keys[i].getAttribute(j);
                attTuple.add(att1);
            }
            attTuples.add(attTuple);
        }

        ArrayList tableColumnName = new ArrayList();
        // Every column of the table is requested, so the result carries all attributes of the
        // selected features.
        for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            tableColumnName.add(tableInfo.getColumnName(i));
        }

        fs = null;
        // With geometry requested the search uses GEOM_ONLY_PARAMS; otherwise it uses an mbr
        // search type with every other flag off.
        if (useGeometry) {
            // query with geometry-only params
            fs = parentLayer.searchByAttributes(tableColumnName, attNames, attOperators, attTuples, QueryParams.GEOM_ONLY_PARAMS);
        } else {
            // mbr search type with all other query params disabled
            QueryParams queryParams = new QueryParams(SearchType.mbr, false, false, false, false, false);
            fs = parentLayer.searchByAttributes(tableColumnName, attNames, attOperators, attTuples, queryParams);
        }
        return fs;
    }

    /**
     * Retrieves the selection of a layer.
     * 
     * @param {FeatureLayer} parentLayer -&gt; Layer to retrieve the selection
     *        from.
     * @returns {Selection} Selection of the last selection theme, or null.
     */
    private Selection getSelection(FeatureLayer parentLayer) throws Exception {
        ThemeList themeList = parentLayer.getThemeList();
        Selection selection = null;
        // All themes are scanned and a later SelectionTheme overwrites an earlier one, so the last
        // wins; null when the layer has none.
        for (int j = 0; j < themeList.size(); j++) {
            Theme t = themeList.elementAt(j);
            if (t instanceof SelectionTheme) {
                selection = ((SelectionTheme) t).getSelection();
            }
        }
        return selection;
    }

    private FeatureSet parseFeatureSet(String XMLselection, FeatureLayer featLayer) throws Exception {
        // Only the XML is used; both other arguments are passed as null.
        return FeatureSetUtils.createFeatureSet(XMLselection, null, null);
    }

    /**
     * Removes selection from the map.
     * 
     * @param {String} mapInstanceKey -&gt; Instance of the map server name.
     */
    public void removeSelection(String mapInstanceKey) throws RemoteException {
        log.debug("WebServices, FeatureSetService.removeSelection: " + mapInstanceKey);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

            synchronized (mapWrapper) {
                AddSelection addSelection = new AddSelection();
                // Runs under the map lock like the other selection changes; any failure becomes a
                // RemoteException with an empty message.
                addSelection.removeOldSelectionTheme(mapWrapper);
            }
        } catch (Exception e) {
            log.error("", e);
            throw new RemoteException("", e);
        }
    }
    
    /**
     * Selects the features of a layer whose attributes match the given values.
     * @param mapInstanceKey
     * @param layerName
     * @param attributeNames
     * @param values
     * @return the name of the selection theme
     * @throws java.rmi.RemoteException
     */
    public String setSelections(String mapInstanceKey, String layerName, String[] attributeNames, String[] values, boolean append) throws RemoteException {
          log.info("setSelection: " + mapInstanceKey + ", " + layerName + ", " + attributeNames.length + ", " + values.length);
         Selection selection = null;
        FeatureSet featureSet = null;
        AddSelection addSelection = null;
        // The result is this prefix joined to the theme id from AddSelection; for theme id 3 the
        // caller gets "selection3".
        String name = "selection";
        int themeID = -1;
        try {
             MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
             synchronized (mapWrapper){
                // The layer name is resolved to its ID through the workspace geoset, then turned
                // into a String to look the layer up in MapJ; an unknown name fails into the
                // RemoteException.
                String layerID = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName).getLayerID() + "";
                FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerID);
                if(layer != null) selection = getSelection(layer);
                addSelection = new AddSelection();
                 // With append the old theme is kept, yet a new Selection and a new theme are
                 // still built below, so the results sit in a separate theme.
                 if(selection != null && !append){
                    log.info("Removing old selection theme");
                    addSelection.removeOldSelectionTheme(mapWrapper);
                }
                // Only the primary key columns are requested from the search.
                ArrayList columns = new ArrayList();
                int[] pkIndexes = layer.getTableInfo().getPrimaryKeyInfo();
                
                for(int i=0;i< pkIndexes.length; i++){
                    columns.add(layer.getTableInfo().getColumnName(pkIndexes[i]));
                    log.info("setSelection pk: "+ layer.getTableInfo().getColumnName(pkIndexes[i]));
                }
                
                // values is read row by row in groups of attributeNames.length, one tuple per
                // group, and every name is compared with equality.
                List attTuples = getAttributeValues(attributeNames,values);
                List operators = getOperators(attributeNames);
                
                log.debug("setSelection attTuples count: " + attTuples.size() + " operators count " + operators.size());
                
                // Each tuple selects the features whose named attributes equal its values,
                // returning geometry-only results.
                featureSet = layer.searchByAttributes(columns, Arrays.asList(attributeNames), operators, attTuples, QueryParams.GEOM_ONLY_PARAMS);
                
               selection = new Selection();
                selection.add(featureSet);
                themeID = addSelection.addSelectionAsTheme(selection, layer.getName(), mapWrapper);
             }
        } catch (Exception e) {
            log.error("setSelection",e);
            throw new RemoteException("setSelection: "+ e.getMessage(), e);
        
        }finally {
            // The search result is disposed after the theme is built or after a failure; errors
            // while disposing are ignored so they cannot hide the outcome.
            if(featureSet != null){
                try{
                    featureSet.dispose();
                    
                }catch(Exception ignore){
                    
                }    
            }
            
        }
       return name + themeID;
    }

    /**
     * 
     * @param mapInstanceKey
     * @param layerID      
     * @param coords
     * @param srsName 
     * @param append  true to add selection to what is already selected. False removes all
     *                    selection first and then adds the selection.
     * @return the number of objects in the selection set.
     * @throws java.rmi.RemoteException
     */
    public int setSelectionWithRegion(String mapInstanceKey, String layerID, double[] coords, String srsName, boolean append) throws RemoteException {
        log.debug("WebServices, FeatureSetService.setSelectionWithRegion: " + mapInstanceKey + ", " + coords + ", "+append);
        int nbSelectedObjects = 0;
        boolean newLayer = false;

        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            
            synchronized (mapWrapper) {
                
                // Removal runs before the layer lookup below, so that lookup sees the map without
                // the old theme; a failed removal is ignored.
                if (!append) {
                    try {
                        AddSelection addSelection = new AddSelection();
                        addSelection.removeOldSelectionTheme(mapWrapper);
                    } catch (Exception e) {
                    }
                }

                FeatureLayer layer = WSUtil.getCurrentLayerWithSelection(mapWrapper);
                MapJ mapJ = mapWrapper.getMapJ();
                Layers layers = mapJ.getLayers();
                mapWrapper.getWorkspace().getGeoset();

                // layerID is used only when no layer holds a selection; newLayer then marks that
                // the selection needs a theme of its own.
                if (layer == null) {
                    layer = (FeatureLayer) layers.get(layerID);
                    newLayer = true;
                }

                Selection selection = null;
                if (layer != null) {
                    try {
                        selection = getSelection(layer);
                    } catch (Exception e) {
                    }

                    if (selection == null) {
                        selection = new Selection();
                    }
                } else {
                    selection = new Selection();
                }

                AddSelection addSelection = new AddSelection();

                // coords goes in as a single point list that forms one region in the coordinate
                // system named by srsName.
                VectorGeometry region = new VectorGeometryImpl(Geometry.TYPE_REGION, CoordSysFactory.createCoordSys(srsName), new PointListImpl[]{new PointListImpl(coords)});

                FeatureSet searchResult = null;
                try {
                    // Only primary key columns are requested, using QP_SIMPLE.
                    searchResult = layer.searchWithinRegion(getPrimaryKeyColumnNames(layer), region, QP_SIMPLE);
                } catch (UnsupportedOperationException e) {
                    // region search not supported: search the bounding rectangle and
                    // filter out the features outside the region
                    FeatureSet featureSet = layer.searchWithinRectangle(getPrimaryKeyColumnNames(layer), region.getBounds(), QP_COMPLEX);
                    // The filter is given the region as its enclosing region, and
                    // FilteredFeatureSet applies it to the rectangle result.
                    FeatureFilterPartial sbfp = new FeatureFilterPartial();
                    sbfp.setEnclosingRegion(region);
                    searchResult = new FilteredFeatureSet(featureSet, sbfp);
                }
                try {
                    selection.add(searchResult);
                } finally {
                    // Disposed after being added, even if the add failed.
                    if (searchResult != null) {
                        searchResult.dispose();
                        searchResult = null;
                    }
                }

                // A selection found on an existing theme already shows on the map, so a theme is
                // added only for the layer taken from layerID.
                if (newLayer) {
                    addSelection.addSelectionAsTheme(selection, layer.getName(), mapWrapper);
                }
                // The size covers the whole selection, including features that were already
                // selected when appending.
                nbSelectedObjects = selection.size();
            }
        } catch (Exception e) {
            log.error("Unable to setSelection", e);
            throw new RemoteException("Unable to setSelection: " + e.getMessage(), e);
        }
        return nbSelectedObjects;
    }

    /**
     * 
     * @param mapInstanceKey
     * @param layerID      
     * @param pixels
     * @param append  true to add selection to what is already selected. False removes all
     *                    selection first and then adds the selection.
     * @return {int} Always -1.
     * @throws java.rmi.RemoteException
     */
    public int setSelectionWithRegion(String mapInstanceKey, String layerID, int[] pixels, boolean append) throws RemoteException {
        // Delegates with geometry type 0.
        return setSelectionWithRegion(mapInstanceKey, layerID, pixels, append, 0);
    }
    
    /**
     * 
     * @param mapInstanceKey
     * @param layerID      
     * @param pixels
     * @param append  true to add selection to what is already selected. False removes all
     *                    selection first and then adds the selection.
     * @param geometry Type of geometry for feature set.
     * @return {int} Always -1.
     * @throws java.rmi.RemoteException
     */
    public int setSelectionWithRegion(String mapInstanceKey, String layerID, int[] pixels, boolean append, int geometry) throws RemoteException {
        log.debug("WebServices, FeatureSetService.setSelectionWithRegion: " + mapInstanceKey + ", " + pixels + ", " + append);

        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

        synchronized (mapWrapper) {
            // pixels holds x,y pairs; an odd length drops the last value. Example: seven values
            // give three points and pixels[6] is ignored.
            DoublePoint dblPts[] = new DoublePoint[pixels.length / 2];
            for (int j = 0; j < dblPts.length; j++) {
                dblPts[j] = new DoublePoint(pixels[j * 2], pixels[j * 2 + 1]);
            }

            SelectByCommand cmd = new SelectByCommand();
            SelectByRegion selectBy = new SelectByRegion();
            selectBy.setMapWrapper(mapWrapper);
            // The region is given in screen coordinates, not map coordinates.
            selectBy.setScreenPoints(dblPts);

            cmd.setMapWrapper(mapWrapper);
            cmd.setLayerId(layerID);
            // Continuation is only switched on; without append the command keeps its own default.
            if (append) {
                cmd.setContinueSelection(true);
            }
            cmd.setSelectBy(selectBy);
            
            GeometryDependentHelper.instance().setGeometryType(cmd, geometry);
            
            // Failures of the command are logged, not thrown, and the method returns -1 either
            // way, so callers cannot tell success from failure.
            try{
                cmd.execute();
            }catch(Exception e){
                log.error("Unable to setSelection", e);
            }
        }
        return -1;
    }
    
    /** 
     * Adds the selection as a new layer to the map.
     *
     * @param {String} mapInstanceKey - map java instance id
     * @param {String} newLayerName - new layer name to be added
     */
    public void addSelectionAsLayer(String mapInstanceKey, String newLayerName) throws Exception {
        log.debug("WebServices, FeatureSetService.addSelectionAsLayer: " + mapInstanceKey + ", " + newLayerName);
 
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {

        FeatureLayer parentLayer = WSUtil.getCurrentLayerWithSelection(mapWrapper);

        // Unlike getSelection, an absent selection here is an error rather than an empty result.
        if (parentLayer == null) {
            throw new RemoteException("No selection found");
        }

        Selection selection = getSelection(parentLayer);
        PrimaryKey[] keys = selection.getPrimaryKeys();

        if (keys == null || keys.length == 0) {
            throw new RemoteException("No primary keys found in selection");
        }

        TableInfo tableInfo = parentLayer.getTableInfo();

        // Builds the same primary-key equality query as getFeatureSet, one tuple per selected key.
        ArrayList attNames = new ArrayList();
        ArrayList attOperators = new ArrayList();
        int[] keysIndex = tableInfo.getPrimaryKeyInfo();
        for (int i = 0; i < keysIndex.length; i++) {
            attNames.add(tableInfo.getColumnName(keysIndex[i]));
            attOperators.add(AttOperator.eq);
        }
        ArrayList attTuples = new ArrayList();

        for (int i = 0; i < keys.length; i++) {

            AttTuple attTuple = new AttTuple();
            for (int j = 0; j < keys[i].getAttributeCount(); j++) {
                Attribute att1 = (Attribute) keys[i].getAttribute(j);
                attTuple.add(att1);
            }
            attTuples.add(attTuple);
        }

        ArrayList tableColumnName = new ArrayList();
        for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            tableColumnName.add(tableInfo.getColumnName(i));
        }

        String[] colNames = new String[tableColumnName.size()];
        // The layer creation call needs the column names as an array.
        colNames = (String[]) tableColumnName.toArray(colNames);

        FeatureSet fsSelection = null;
        FeatureLayer newLayer = null;

        try {
            // ALL_PARAMS is used so the new layer gets the features with all their data rather
            // than geometry only.
            fsSelection = parentLayer.searchByAttributes(tableColumnName, attNames, attOperators, attTuples, QueryParams.ALL_PARAMS);
            // The new annotation layer takes the parent's label properties, every column name, the
            // column types of the search result and the parent's key column indices.
            newLayer = AnnotationUtil.addAnnotationLayer(mapWrapper, newLayerName, parentLayer.getLabelProperties(), colNames, FeatureSetUtils.getColumnTypes(fsSelection), parentLayer.getTableInfo().getPrimaryKeyInfo());
            newLayer.setAutoLabel(false);
            // Once the new layer holds fsSelection it is not disposed here. An earlier failure
            // disposes it and the exception is rethrown.
            newLayer.addFeatureSet(fsSelection);
            // Cleared once the layer holds it, so the catch block below does not dispose features
            // the new layer now owns.
            fsSelection = null;
            // Taking the same lock again is allowed because Java monitors are reentrant for the
            // thread that holds them.
            removeSelection(mapInstanceKey);
        } catch (Exception e) {
            if (fsSelection != null) {
                fsSelection.dispose();

            }

            // The original exception is rethrown unchanged, not wrapped in a RemoteException.
            throw e;
        }
        }

    }

    /**
     * Returns the key column names in key order; the region searches use them as the requested
     * columns.
     */
    protected List getPrimaryKeyColumnNames(FeatureLayer layer) throws Exception {

        List list = new ArrayList();

        TableInfo tableInfo = layer.getTableInfo();
        int[] keys = tableInfo.getPrimaryKeyInfo();
        for (int i = 0; i < keys.length; i++) {
            list.add(tableInfo.getColumnName(keys[i]));
        }

        return list;
    }

    /**
     * Example: attributeNames [A, B] with values [1, 2, 3, 4, 5] gives tuples (1, 2), (3, 4) and a
     * short (5). An empty attributeNames with any values throws ArithmeticException from the
     * modulo by zero.
     */
    protected List getAttributeValues(String[] attributeNames, String[] values) {

        List attTuples = new ArrayList();
        AttTuple tuple = null;

        for (int i = 0; i < values.length; i++) {

            // start a new tuple for every group of attributeNames.length values
            if (i % (attributeNames.length) == 0) {
                tuple = new AttTuple();
                attTuples.add(tuple);
            }

            tuple.add(new Attribute(values[i]));
        }

        return attTuples;
    }
    
    /**
     * One equality operator per attribute name, so every condition in the search is an exact
     * match.
     */
    protected List getOperators(String[] attributeNames){
        
        List operators = new ArrayList();
        
        for(int i=0; i<attributeNames.length; i++){
            operators.add(AttOperator.eq);
        }
        
        return operators;
    }
}
