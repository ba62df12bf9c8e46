/*
 * Runs feature searches on map instances held in MapStore and returns the results as strings. The
 * point-search overloads fill in defaults and pass down to two workers. Each worker builds a
 * MapSearcher for the map key, sets the geometry-keeping flag and geometry type, runs the search
 * and hands the SearchResult to the caller's ISerializer. The region search locks the map's
 * MapWrapper and searches each requested layer that exists, is visible at the current zoom and is
 * not a ThemeLayer. It streams each layer's features as SAX events through one TransformerHandler
 * into a single XML document under a MIFeatureSets root.
 */
package com.obbelio.map.ws;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.search.MapSearcher;
import com.obbelio.map.ws.search.SearchConfig;
import com.obbelio.map.ws.search.SearchResult;
import com.obbelio.map.ws.util.FeatureSetXMLWriter;
import com.obbelio.map.ws.util.GeometryDependentHelper;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.UnitFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SearchFacade {
    
    /**
     * Eagerly created single instance; the private constructor means get() is the only way to
     * obtain it.
     */
    private static final SearchFacade instance = new SearchFacade();
    
    public static SearchFacade get() {
        return instance;
    }
    
    /**
     * Shared by the outer methods and the inner writer class; entries go to the MapFacade log
     * category.
     */
    private static final Log log = LogFactory.getLog(MapFacade.class);
    
    private SearchFacade() {}
    
    /**
     * find at last one feature
     * params : mapInstanceKey, mouse x, mouse y, serializer
     */
    public String searchAtPoint(
            String mapInstanceKey, int mouseX, int mouseY,
            boolean keepGeometryInfo, ISerializer serializer) throws Exception {
        // Delegates with geometry type 0, as every shorter point overload eventually does.
        return 
            searchAtPoint(mapInstanceKey, mouseX, mouseY, keepGeometryInfo, 0, serializer);
    }
    
    /**
     * find at last one feature
     * params : mapInstanceKey, mouse x, mouse y, serializer
     */
    public String searchAtPoint(
            String mapInstanceKey, int mouseX, int mouseY,
            ISerializer serializer) throws Exception {
        // Goes through the geometry overload, so keepGeometryInfo also ends up false.
        return 
            searchAtPoint(mapInstanceKey, mouseX, mouseY, 0, serializer);
    }
    
    /**
     * find at last one feature
     * params : mapInstanceKey, mouse x, mouse y, serializer
     */
    public String searchAtPoint(
            String mapInstanceKey, int mouseX, int mouseY,
            int geometry, ISerializer serializer) throws Exception {
        return 
            searchAtPoint(mapInstanceKey, mouseX, mouseY, false, geometry, serializer);
    }
    
    /**
     * find at last one feature
     * params : mapInstanceKey, mouse x, mouse y, serializer
     */
    public String searchAtPoint(
                String mapInstanceKey, int mouseX, int mouseY,
                boolean keepGeometryInfo,
                int geometry, ISerializer serializer) throws Exception {
        log.debug("WebServices, SearchService.searchAtPoint: " 
            + mapInstanceKey + ", " + mouseX + ", " + mouseY);
        try {
            MapSearcher searcher = new MapSearcher(
                mapInstanceKey, serializer.getLocale()!=null ? serializer.getLocale() : null);
            searcher.setKeepGeometryInfo(keepGeometryInfo);
            // The helper applies the numeric geometry type to the searcher before the search runs;
            // the shorter overloads always pass 0.
            GeometryDependentHelper.instance().setGeometryType(searcher, geometry);
            SearchResult sr = searcher.searchAtPoint(mouseX, mouseY);            
            // A search that produces no result gives the caller null instead of a serialized empty
            // result.
            if(sr == null) {
                 return null;
            }
            return serializer.serialize(sr);
             
        } catch(Exception ex) {
            String msg = "Unable to search map ["+mapInstanceKey+"] at point ["+mouseX+","+mouseY+"]";
            log.error(msg, ex);
            // The exception is logged and then rethrown unchanged, so callers see the original
            // type, unlike the config variant, which wraps it.
            throw ex;
        }
    }
    /**
     * find at last one feature
     * params : mapInstanceKey, mouse x, mouse y, searchConfig, serializer
     */
    public String searchAtPoint(
                String mapInstanceKey,
                int mouseX, int mouseY,
                boolean keepGeometryInfo,
                SearchConfig config, ISerializer serializer) throws Exception {
        return
            searchAtPoint(mapInstanceKey, mouseX, mouseY, keepGeometryInfo, config, 0, serializer);
    }
    /**
     * find at last one feature 
     * params : mapInstanceKey, mouse x, mouse y, searchConfig, serializer
     */
    public String searchAtPoint(
                String mapInstanceKey,
                int mouseX, int mouseY,
                SearchConfig config, ISerializer serializer) throws Exception {
        // Defaults geometry to 0; the next overload then defaults keepGeometryInfo to false.
        return
            searchAtPoint(mapInstanceKey, mouseX, mouseY, config, 0, serializer);
    }
    /**
     * find at last one feature 
     * params : mapInstanceKey, mouse x, mouse y, searchConfig, serializer
     */
    public String searchAtPoint(
                String mapInstanceKey,
                int mouseX, int mouseY,
                SearchConfig config, 
                int geometry, ISerializer serializer) throws Exception {
        return
            searchAtPoint(mapInstanceKey, mouseX, mouseY, false, config, geometry, serializer);
    }
    /**
     * find at last one feature 
     * params : mapInstanceKey, mouse x, mouse y, searchConfig, serializer
     */
    public String searchAtPoint(
                String mapInstanceKey,
                int mouseX, int mouseY,
                boolean keepGeometryInfo,
                SearchConfig config, 
                int geometry, ISerializer serializer) throws Exception {
        log.debug("WebServices, SearchService.searchAtPoint: " 
            + mapInstanceKey + ", " + mouseX + ", " + mouseY + ", " + config);
        try {
            // Unlike the config-less worker, this searcher is built without a locale.
            MapSearcher searcher = new MapSearcher(
               mapInstanceKey);
            searcher.setKeepGeometryInfo(keepGeometryInfo);
            GeometryDependentHelper.instance().setGeometryType(searcher, geometry);
            SearchResult sr = searcher.searchAtPoint(mouseX, mouseY, config);
             
            if(sr == null) {
                return null;
            }
             
            return serializer.serialize(sr);
             
        } catch(Throwable ex) {
            String msg = "Unable to search map ["+mapInstanceKey+"] at point ["+mouseX+","+mouseY+"]";
            log.error(msg, ex);
            // Throwable is caught, so Errors are also logged and turned into a checked Exception
            // carrying the map key and point in its message.
            throw new Exception(msg, ex);
        }
    }
    
    /**
     * @param mapInstanceKey
     * @param points - the points of the region
     * @param layerIDs - every layer
     * @param columns - columns of the table (null = all)
     * @return - the string of XML
     * @throws RemoteException
     */
    public String searchWithinRegion(String mapInstanceKey,
            double[] points,
            String [] layerIDs,
            String [] columns,
            boolean includeGeometry, int maxResult) throws RemoteException {
        // points holds x,y pairs, so length/2 is the vertex count; for example, 8 doubles describe
        // 4 points.
        log.debug("searchWithinRegion: "+ mapInstanceKey + ", " +Arrays.toString(layerIDs)
                + ", points length: " + points.length/2);

        String result = "<MIFeatureSets>";

        // Looked up outside the try, but if this returns null, the synchronized block below throws
        // NullPointerException, and the catch turns that into a RemoteException.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        try {
            // The wrapper's monitor is held for the whole search, including the distance-unit
            // change that isLayerVisible makes on the shared MapJ.
            synchronized (mapWrapper) {
                MapJ mapJ = mapWrapper.getMapJ();
                Workspace wor = mapWrapper.getWorkspace();
                Geoset geoset = wor.getGeoset();
                //construct the xml parseur
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Output is encoded as UTF-8 here and decoded with the same charset at the end, so
                // non-ASCII attribute values come through unchanged.
                StreamResult sr = new StreamResult(new PrintWriter(new OutputStreamWriter(output, "utf-8")));
                TransformerFactory transFact = TransformerFactory.newInstance();

                // Assumes the platform TransformerFactory supports SAX; a failed cast is caught
                // below and reported as a RemoteException.
                SAXTransformerFactory saxTransFact = (SAXTransformerFactory) transFact;
                TransformerHandler transHand = saxTransFact.newTransformerHandler();
                transHand.setResult(sr);

                transHand.startDocument();
                // The root is opened once before the loop and closed after it, so every layer's
                // features nest inside it; if no layer matches, the result is an empty root
                // element.
                transHand.startElement("", "MIFeatureSets", "MIFeatureSets", null);
                        //execute the searching
                for (final String layerID: layerIDs) {
                    log.debug("Searching on layerID: " + layerID);
                    LayerInterface li = geoset.findLayerByID(layerID);
                    // Unknown layer IDs are skipped without error.
                    if (li == null) {
                        log.debug("Layer is null, trying next LayerID... ");
                        continue;
                    }
                    if (!isLayerVisible(mapWrapper, li)) {
                        log.debug("Layer is not visible, trying next... ");
                    }
                    else if (li instanceof ThemeLayer) {
                        log.debug("Layer is a thematic, trying next layerID... ");
                    }
                    else {
                        // The MapJ layer is fetched by the same ID found in the geoset, and it is
                        // cast on the assumption that it is a FeatureLayer.
                        FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(layerID);
                        
                        
                        List columnList = new ArrayList();
                        // Caller-given columns are used as given; null means every column of the
                        // layer's table, in table order.
                        if (columns != null) {
                            for (int i = 0; i < columns.length; i++) {
                                columnList.add(columns[i]);
                            }
                            
                        } else {
                            TableInfo info = layer.getTableInfo();
                            for (int i = 0; i < info.getColumnCount(); i++) {
                                columnList.add(info.getColumnName(i));
                            }
                        }
                        //create the region
                        Attribute [] attributes = {
                            new Attribute(1),
                            new Attribute("")
                        };
                        // A temporary region feature is built from the points only to obtain its
                        // geometry; it is rebuilt for each layer from the same points.
                        Feature feature = mapJ.getFeatureFactory().createRegion(
                                points,
                                RenditionFactory.createFromMapBasic("Pen (1,2,0)  Brush (15,16777168)"),
                                null,
                                attributes,
                                new PrimaryKey(attributes[0])
                        );
                        Geometry geometry = feature.getGeometry();
                        QueryParams qParams = new QueryParams(QueryParams.EMPTY_PARAMS);
                        qParams.setSearchType(SearchType.partial);
                        // includeGeometry decides whether feature geometry is requested, and so
                        // whether it can appear in the XML.
                        qParams.setGeometry(includeGeometry);
                        // execute the searchWithinRectangle
                        FeatureSet fs = null;
                        RewindableFeatureSet rfs = null;
                        try {
                            // The search uses the bounding rectangle of the region, not the
                            // polygon itself, so features inside the rectangle but outside the
                            // polygon can be returned.
                            fs = layer.searchWithinRectangle(
                                columnList,
                                geometry.getBounds(),
                                qParams);
                            // Wrapping the set lets the code peek at the first feature to test for
                            // emptiness and then rewind, so the writer still starts from that
                            // first feature.
                            rfs = new RewindableFeatureSet(fs);
                            if (fs == null || rfs.getNextFeature() == null) {
                                log.debug("Found no results, trying on next layerID...");
                                rfs.dispose();
                            }
                            else {
                                //write to the xml
                                rfs.rewind();
                                // A new writer is made for each layer, and each one receives the
                                // same maxResult and column list.
                                FeatureSetXMLWriter fsxt = new FeatureSetXMLWriterExt(rfs, layer.getTableInfo(), maxResult, columnList);
                                fsxt.setContentHandler(transHand);
                                // The overridden parse ignores its input and writes the feature
                                // set held by the writer, so null is passed; its SAX events go
                                // into the shared handler between the root tags.
                                fsxt.parse((InputSource) null);
                            }
                            
                        } catch (Exception e) {
                            log.error("Error while executing the layer.searchWithinRegion method.", e);
                            // Rethrown to the outer catch, which converts it to a RemoteException;
                            // the finally block still disposes the feature set.
                            throw e;
                        }
                        finally {
                            if (rfs != null) {
                                rfs.dispose();
                            }
                        }
                    }
                }

                transHand.endElement("", "MIFeatureSets", "MIFeatureSets");
                transHand.endDocument();
                // The full document is decoded with the same charset used to write it.
                result = output.toString("utf-8");

            }

        } catch (Exception e) {
            log.error("searchWithinRegion error with layer: " + Arrays.toString(layerIDs), e);
            // Every failure reaches the caller as a RemoteException with an empty message and the
            // original exception as its cause.
            throw new RemoteException("", e);
        }
        return result;

    }

     /** Determine whether this layer should be searched based on min, max and zoom values. */
    private boolean isLayerVisible(MapWrapper mapWrapper, LayerInterface li) throws Exception {
        // Hidden layers are never searched, and visible layers without zoom limits always are;
        // only zoom layers reach the range check.
        if (!li.isVisible()) {
            return false;
        } else if ((li.isVisible()) && (!li.isZoomLayer())) {
            return true;
        } else {
            ZoomRange zoomRange = li.getZoomRange();
            // The MapJ distance units are set to the zoom range's unit so that getZoom is
            // comparable with min and max; the change stays on the MapJ after the call.
            mapWrapper.getMapJ().setDistanceUnits(UnitFactory.createLinearUnit(zoomRange.getUnit()));
            double zoom = mapWrapper.getMapJ().getZoom();
            // Both bounds are inclusive; for example, with a range of 0 to 5000 and a zoom of
            // exactly 5000, the layer is searched.
            if (zoomRange.getMin() <= zoom && zoomRange.getMax() >= zoom) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Non-static inner class, so it can use the outer logger; it adapts the writer to the SAX
     * parse call.
     */
    class FeatureSetXMLWriterExt extends FeatureSetXMLWriter {
        
        public FeatureSetXMLWriterExt(FeatureSet fs, TableInfo info, int max, List<String> columns) {
            super(fs, info, max, columns);
            
        }
        
        @Override
        public void parse(InputSource input) throws IOException, SAXException {
            try {
                // fs is the feature set given to the constructor; any failure is logged and
                // wrapped in SAXException to fit the signature of parse.
                super.writeFeatureSet(fs);
            } catch (Exception e) {
                log.error("", e);
                throw new SAXException(e);
            }
            
        }
    }
    
}
