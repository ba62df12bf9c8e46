package com.obbelio.map.tools.annotation;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Some utility methods for the annotation tool.
 *
 */
public class AnnotationUtil {

   /**
    * Remove the annotations selected in the request.
    * @param mapWrapper the map wrapper.
    * @param request the http request.
    * @throws Exception exception
    */
   public static void removeAnnotation(MapWrapper mapWrapper,
                                       HttpServletRequest request) throws	Exception {
      // A missing or non-numeric numberAttribute throws before any feature is touched. For each
      // index d, "attribute<d>" being present marks the row as checked. A feature is removed when
      // its primary key text equals "attribute.nom.<d>", ignoring case.
      int numberAttribute = new Integer(
         request.getParameter("numberAttribute")).intValue();
      FeatureLayer annotation =
         mapWrapper.getAnnotationLayer();
      FeatureSet fs = null;
      Vector vector = new Vector();
      for (int i = 0; i < annotation.getTableInfo().getColumnCount(); i++) {
         vector.add(annotation.getTableInfo().getColumnName(i));
      }
      try {
         QueryParams qp =
            new QueryParams(QueryParams.EMPTY_PARAMS);
         qp.setSearchType(SearchType.entire);
         // Every feature is scanned with all columns; matching is done against the request per
         // feature.
         fs = annotation.searchAll(vector, qp);
         Feature f;
         while ((f = fs.getNextFeature()) != null) {
            for (int d = 0; d < numberAttribute; d++) {
               if (request.getParameter("attribute" + d) != null) {
                  if (f.getPrimaryKey().toString().equalsIgnoreCase(
                        request.getParameter("attribute.nom." + d))) {
                     mapWrapper.getAnnotationLayer().removeFeature(f.getPrimaryKey());
                  }
               }
            }
         }
         // The layer itself is dropped when no annotation is left.
         removeAnnotationLayerIfEmpty(mapWrapper, qp);
      } finally {
         if (fs != null) {
            fs.dispose();
         }
      }
      // Counted as a change even when nothing matched.
      mapWrapper.incModifCount();
   }

   /**
    * Remove the annotation layer if it's empty (i.e. no annotation).
    * @param mapWrapper the map wrapper.
    * @param qp the query parameters.
    * @throws Exception if something is wrong.
    */
   private static void removeAnnotationLayerIfEmpty(MapWrapper mapWrapper, QueryParams qp)
         throws Exception {
      FeatureSet fsTemp = null;
      try {
         List dummy = new ArrayList();
         FeatureLayer annotation = mapWrapper.getAnnotationLayer();
         // No columns are needed; fetching one feature is enough to know the layer is not empty.
         fsTemp = annotation.searchAll(dummy, qp);
         Feature feat = fsTemp.getNextFeature();
         if (feat == null) {
            // The layer is found by this fixed name. It is removed from both MapJ and the geoset
            // so the two stay in step.
            String annotationLayerName = "BasicAnnotationLayer";
            LayerInterface li = mapWrapper.getWorkspace().getGeoset().
               findLayerByName(annotationLayerName);
            if (li != null) {
               MapJ mapJ = mapWrapper.getMapJ();
               Layers layers = mapJ.getLayers();
               layers.remove(li.getLayerID() + "");
               Geoset geoset = mapWrapper.getWorkspace().getGeoset();
               geoset.remove(li);
               mapWrapper.incModifCount();
            }
         }
      } finally {
         if (fsTemp != null) {
            fsTemp.dispose();
         }
      }
   }

   /**
    * Add an annotation to the annotation layer.
    * @param mapWrapper the mapWrapper of the map.
    * @param x the x position of the annotation (ie longitude).
    * @param y the y position of the annotation (ie latitude).
    * @param symbolRendition the point rendition.
    * @param label the label of the annotation.
    * @param labelRendition the label rendition.
    * @throws Exception if something is wrong.
    */
   public static void addAnnotation(MapWrapper mapWrapper, double x, double y,
                                    Rendition symbolRendition, String label, Rendition labelRendition)
                                          	throws	Exception {
      // keep in memory the coordinate system and distance units in order
      // to restore them after working in long/lat
      CoordSys prevCoord = mapWrapper.getMapJ().getNumericCoordSys();
      // x and y are read as long/lat. The previous numeric coordinate system and distance units
      // are put back at the end.
      LinearUnit prevLunit = mapWrapper.getMapJ().getDistanceUnits();
      mapWrapper.getMapJ().setNumericCoordSys(CoordSys.longLatDatumless);
      try {
      FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
      DoublePoint dp = new DoublePoint(x, y);
      if (symbolRendition.getValue(Rendition.FONT_SIZE) != null) {
         // The symbol's font size is converted to pixels for the workspace screen resolution,
         // truncated to int.
         int size = (int)((Distance)symbolRendition.getValue(Rendition.FONT_SIZE)).getScalarValue();
         size = MapUtils.transformFontSizeToPixels(
            mapWrapper.getWorkspace().getScreenResolution(), size);
         symbolRendition.setValue(Rendition.FONT_SIZE, size);
      }
      Attribute attribute1 = new Attribute(label);
      // The key is the current time in milliseconds cut to its low 32 bits, so it can be negative.
      // Two annotations added in the same millisecond get the same key.
      Long time = new Long(System.currentTimeMillis());
      Attribute attribute2 = new Attribute(time.intValue());
      // Attribute order is key first, label second.
      Feature feature = ff.createPoint(dp, symbolRendition, labelRendition,
         new Attribute[] {attribute2, attribute1},
         new PrimaryKey(attribute2));
      FeatureLayer annotation = mapWrapper.getAnnotationLayer();
      Geoset geoset = mapWrapper.getWorkspace().getGeoset();
      // The MapJ layer name is used as the geoset layer id.
      LayerInterface li = geoset.findLayerByID(annotation.getName());
      int layerId = li.getLayerID();
      int layerIdMax = geoset.size();
      MapJ mapJ = mapWrapper.getMapJ();
      FeatureLayer layer = (FeatureLayer)mapJ.getLayers().get(layerId + "");
      Layers layers = mapJ.getLayers();
      // The layer is moved to index 0 in both MapJ and the geoset, keeping the two orders matched.
      int i = layers.indexOf(layer.getName());
      layers.move(i, 0);
      int j = geoset.getIndex(li);
      geoset.move(j, 0);
      annotation.setAutoLabel(false);
      annotation.addFeature(feature);
      // The layer ends enabled with auto-labelling on, whatever its state before.
      annotation.setEnabled(true);
      annotation.setAutoLabel(true);
      } finally {
      mapWrapper.getMapJ().setNumericCoordSys(prevCoord);
      mapWrapper.getMapJ().setDistanceUnits(prevLunit);
      }
      mapWrapper.incModifCount();
   }

}
