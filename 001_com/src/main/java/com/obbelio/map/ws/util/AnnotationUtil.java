/*
 * Adds an annotation layer to a map held by a MapWrapper, and removes single features from layers
 * found by name. Both addAnnotationLayer overloads follow the same sequence. They fall back to a
 * default XML label style when no properties are given and describe the columns with a
 * TableInfoImpl named by mapInstanceKey. They then register an AnnotationTable and a
 * TableLayerImpl in the wrapper's workspace and insert a MapJ FeatureLayer at position 0. The
 * workspace layer must be inserted before findLayerByName, because its layer ID, as a string,
 * becomes the MapJ layer's key. removeFeature relies on that same link through getLayerID.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.om.AnnotationTable;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerImpl;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Distance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AnnotationUtil {

	/**
	 * Default label style, parsed by LabelUtils when the caller passes no properties: centred,
	 * duplicates allowed, no overlap, text from the LABEL column, zoom 0 km to 100 m, Arial 12
	 * with a halo.
	 */
	private static final String DEFAULT_LABEL_PROPERTIES="<LabelProperties>" +
			"<DuplicationAllowed>true</DuplicationAllowed>" +
			"<HorizontalAlignment>CENTER</HorizontalAlignment>" +
			"<VerticalAlignment>CENTER</VerticalAlignment>" +
			"  <Priority>5</Priority>" +
			"<OverlapAllowed>false</OverlapAllowed>" +
			"<LabelExpression>LABEL</LabelExpression>" +
			"<LabelFollowingPath>false</LabelFollowingPath>" +
			"<ZoomMin linearUnit=\"km\">0</ZoomMin>" +
			"<ZoomMax linearUnit=\"m\">100</ZoomMax>" +
			"<HorizontalOffset>0</HorizontalOffset>" +
			"<VerticalOffset>0</VerticalOffset>" +
			"<Rendition><![CDATA[<Style><rendition><style font-family=\"Arial\" font-weight=\"2.0\" font-size=\"12.0\" filter=\"halo\" symbol-foreground=\"black\" symbol-foreground-opacity=\"1.0\" symbol-background=\"white\" symbol-background-opacity=\"1.0\" /></rendition></Style>]]></Rendition></LabelProperties>";

	private static final Log log = LogFactory.getLog(AnnotationUtil.class);


	/**
	 * This variant takes explicit primary-key column positions in pkCols; the other overload
	 * always keys on column 0.
	 */
	public static FeatureLayer addAnnotationLayer(MapWrapper mapWrapper, String mapInstanceKey, BaseLabelProperties props, String[] cols, int[] colTypes, int[] pkCols) throws Exception {
			MapJ mapj = mapWrapper.getMapJ();

			// Caller-supplied properties win; otherwise the default XML above is parsed on every
			// call.
			BaseLabelProperties props2 = (props!=null) ? props : LabelUtils.getBaseLabelProperties(DEFAULT_LABEL_PROPERTIES);
			Rendition labelRendition = (props2 == null) ? null : props2.getRendition();
			// The column count passed is cols.length, so colTypes should have one entry per name
			// in cols.
			TableInfoImpl ti = new TableInfoImpl(mapInstanceKey, mapj.getDisplayCoordSys(),
											cols,
											colTypes,
											cols.length,
											pkCols,
											false);
			AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(ti);
			AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(mapInstanceKey);
			LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
	        Table table = new AnnotationTable();
	        TableLayer tableLayer = new TableLayerImpl(mapInstanceKey);
	        // The table and the workspace layer are both named mapInstanceKey, which is how
	        // findLayerByName finds the layer again below.
	        mapWrapper.getWorkspace().addTable(mapInstanceKey, table);
	        Geoset geoset = mapWrapper.getWorkspace().getGeoset();

	        geoset.insertNewLayer(tableLayer);
	        // The workspace layer's numeric ID, turned into a string, names the MapJ layer
	        // inserted at position 0, linking the two layer lists.
	        LayerInterface li = geoset.findLayerByName(mapInstanceKey);
			FeatureLayer newLayer = (FeatureLayer)mapj.getLayers().insertLayer(dpr, atdh, 0,li.getLayerID() + "");



			// The workspace label copies the alignment, overlap, path-following, duplication and
			// expression settings from props2, so both layer models describe the same labelling.
			Label label = new Label();
			label.setAuto(true);
			label.setVisibility(true);
			label.setHorizontalAlignment(props2.getHorizontalAlignment());
			label.setVerticalAlignment(props2.getVerticalAlignment());
			label.setOverlap(props2.isOverlapAllowed());
			label.setParallel(props2.isLabelFollowingPath());
			label.setDuplicates(props2.isDuplicationAllowed());
			Distance minZoom = props2.getZoomConstraints().getMinZoom();
			label.setWith(props2.getLabelExpression());

			// The maximum zoom is converted into the minimum's unit before both become floats.
			// With the default style, 0 km and 100 m give ZoomRange(0, 0.1, "km"). Any error here
			// is only logged at debug level, and the label is kept without a zoom range.
			try {
					if (minZoom != null) {
						ZoomRange zoomRange = new ZoomRange((float)minZoom.getScalarValue(), (float)props2.getZoomConstraints().getMaxZoom().getScalarValue(minZoom.getLinearUnit()), minZoom.getLinearUnit().getAbbreviation());
						label.setZoomRange(zoomRange);
					}
			} catch (Exception e) {
				log.debug("Error creating ZoomRange", e);
			}

			((TableLayer)li).setLabel(label);

			// Auto-labelling with the same props2 is also set on the MapJ layer itself, not only
			// on the workspace label.
			newLayer.setAutoLabel(true);
			newLayer.setLabelProperties(props2);
			return newLayer;

	}



	/**
	 * Same steps as the overload above, except for the primary key.
	 */
	public static FeatureLayer addAnnotationLayer(MapWrapper mapWrapper, String mapInstanceKey, BaseLabelProperties props, String[] cols, int[] colTypes) throws Exception {
			MapJ mapj = mapWrapper.getMapJ();

			BaseLabelProperties props2 = (props!=null) ? props : LabelUtils.getBaseLabelProperties(DEFAULT_LABEL_PROPERTIES);
			Rendition labelRendition = (props2 == null) ? null : props2.getRendition();
			// new int[1] holds a single 0, so the first column of cols becomes the only
			// primary-key column.
			TableInfoImpl ti = new TableInfoImpl(mapInstanceKey, mapj.getDisplayCoordSys(),
											cols,
											colTypes,
											cols.length,
											new int[1],
											false);
			AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(ti);
			AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(mapInstanceKey);
			LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
	        Table table = new AnnotationTable();
	        TableLayer tableLayer = new TableLayerImpl(mapInstanceKey);
	        mapWrapper.getWorkspace().addTable(mapInstanceKey, table);
	        Geoset geoset = mapWrapper.getWorkspace().getGeoset();

	        geoset.insertNewLayer(tableLayer);
	        LayerInterface li = geoset.findLayerByName(mapInstanceKey);
			// As above, the workspace layer ID links the MapJ layer to the workspace layer found
			// by name.
			FeatureLayer newLayer = (FeatureLayer)mapj.getLayers().insertLayer(dpr, atdh, 0,li.getLayerID() + "");



			Label label = new Label();
			label.setAuto(true);
			label.setVisibility(true);
			label.setHorizontalAlignment(props2.getHorizontalAlignment());
			label.setVerticalAlignment(props2.getVerticalAlignment());
			label.setOverlap(props2.isOverlapAllowed());
			label.setParallel(props2.isLabelFollowingPath());
			label.setDuplicates(props2.isDuplicationAllowed());
			Distance minZoom = props2.getZoomConstraints().getMinZoom();
			label.setWith(props2.getLabelExpression());

			try {
					if (minZoom != null) {
						// The maximum zoom is converted into the minimum's unit; failures are
						// logged and the label is left without a zoom range.
						ZoomRange zoomRange = new ZoomRange((float)minZoom.getScalarValue(), (float)props2.getZoomConstraints().getMaxZoom().getScalarValue(minZoom.getLinearUnit()), minZoom.getLinearUnit().getAbbreviation());
						label.setZoomRange(zoomRange);
					}
			} catch (Exception e) {
				log.debug("Error creating ZoomRange", e);
			}

			((TableLayer)li).setLabel(label);

			newLayer.setAutoLabel(true);
			newLayer.setLabelProperties(props2);
			return newLayer;

	}

	/**
	 * Resolves the map by instance key through MapStore, maps the layer name to its ID, and
	 * removes the feature whose single-attribute primary key equals id. An unknown layer name
	 * throws an Exception naming the layer.
	 */
	public static void removeFeature(String mapInstanceKey, String layerName, String id) throws Exception {
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        String layerId = getLayerID(mapWrapper, layerName);
        if (layerId == null) {
        	throw new Exception("Layer "+layerName+" not found");
        }

		// The MapJ layer is fetched by the workspace layer ID, which matches the key given to
		// insertLayer in addAnnotationLayer.
		FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerId);
		layer.removeFeature(new PrimaryKey(new Attribute(id)));
	}

	/**
	 * Scans the workspace geoset in order and returns the first layer whose name matches ignoring
	 * case, skipping layers without a name. It returns null when nothing matches.
	 */
	public static String getLayerID(MapWrapper mapWrapper, String layerName) throws Exception{
        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        for (int i = 0; i < geoset.size(); i++) {
        	LayerInterface li = geoset.layerAt(i);
        	if (li.getName() != null && li.getName().equalsIgnoreCase(layerName)) {
        		return li.getLayerID()+"";
        	}
        }
        return null;
	}

}
