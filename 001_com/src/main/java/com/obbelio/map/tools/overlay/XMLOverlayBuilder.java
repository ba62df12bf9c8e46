package com.obbelio.map.tools.overlay;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is in charge to retrieve all the needed overlay information for the defined
 * workspace. Looking inside the workspace properties the algorithm looks for all the layers 
 * for each defined layer (registered as tables at the moment) up to the configured
 * maximum the visible features are extracted, converted in pixel
 * coordinates and sent back to client. If the <code>url</code> parameter names a field
 * an extra column is added in the search 
 */
public class XMLOverlayBuilder {

	private static final Log log = LogFactory.getLog(XMLOverlayBuilder.class);
	private static String PREFIX = "com.obbelio.map.tools.OverlayMapTool."; 

	/**
	 * The default is used when the workspace has no "maximum" property under PREFIX.
	 */
	private static int DEFAULT_MAXIMUM_OVERLAYS = 50; 
	/**
	 * The mbr search type matches features by their bounding rectangles.
	 */
	private static QueryParams QP = new QueryParams(SearchType.mbr, true, true, false, false, false);
	private MapWrapper mapWrapper;
	/**
	 * This count is shared by all layers and never reset, so each document needs a fresh builder.
	 */
	private int overlaysNumber = 0;
	private int currentMaximum = -1;

	/**
	 * Constructor
	 * @param mapWrapper MapWrapper object containing the real workspace
	 */
	public XMLOverlayBuilder(MapWrapper mapWrapper){
		this.mapWrapper = mapWrapper;
	}


	/**
	 * Build the overlay XML
	 * @return the overlay document
	 * @throws Exception
	 */
	public Document build() throws Exception{

		//
		//  +++ create xml object
		//
		Document doc =  DocumentBuilderFactory.newInstance()
		.newDocumentBuilder()
		.newDocument();

		Element layersElement = doc.createElement("layers");
		doc.appendChild(layersElement);

		Workspace workspace = mapWrapper.getWorkspace();  

		//
		//  maximum number of overlays
		//
		currentMaximum = Integer.parseInt(workspace.getProperty(PREFIX + "maximum", "" + DEFAULT_MAXIMUM_OVERLAYS));

		Geoset geoset = workspace.getGeoset();
		// Layers are visited in geoset order, and later layers get nothing once the maximum is
		// reached.
		for (int i = 0; i < geoset.size() && overlaysNumber < currentMaximum; i++) {
			LayerInterface li = geoset.layerAt(i);
			// A layer takes part only if the key PREFIX plus its layer ID exists; its value is
			// ignored.
			if (li instanceof TableLayer && workspace.getProperty(PREFIX + li.getLayerID()) != null) {
				Element layerElement = getLayerOverlaysElement(doc, li);
				if (layerElement != null) {
					layersElement.appendChild(layerElement);
				}
			}
		}

		return doc;

	}


	/**
	 * Creates a single layer XML section.
	 * @param doc
	 * @param li
	 * @return <layer> element, null if the layer is not visible or no overlays found
	 * @throws Exception
	 */
	private Element getLayerOverlaysElement(Document doc, LayerInterface li) throws Exception{

		MapJ mapj = mapWrapper.getMapJ();
		// MapJ layers are keyed by layer ID text, and the cast assumes a feature layer.
		FeatureLayer layer = (FeatureLayer)mapj.getLayers().get(li.getLayerID() + "");
		if (layer.isEnabled() && layer.isVisibleAtCurrentZoom()) {			

			//
			//  check the geometry type of layer loaded, this type of overlay is
			//  supported only for Points (type 1), otherwise an exception is thrown
			//
			int geometryType = MapJUtil.getGeometryType(layer);
			// One non-point layer aborts the whole document rather than being skipped.
			if(geometryType != Geometry.TYPE_POINT){
				throw new Exception("Only points layers are supported for overlay:" + li.getName());
			}

			Element layerElement = doc.createElement("layer");
			Element layerInfoElement = doc.createElement("layerinfo");
			layerElement.appendChild(layerInfoElement);

			Element layerIdElement = doc.createElement("id");
			layerIdElement.appendChild(doc.createTextNode(li.getLayerID() + ""));
			layerInfoElement.appendChild(layerIdElement);

			Element layerNameElement = doc.createElement("name");
			layerNameElement.appendChild(doc.createTextNode(li.getName()));
			layerInfoElement.appendChild(layerNameElement);

			//
			//  check if we have tooltip
			//
			Workspace workspace = mapWrapper.getWorkspace();
			log.debug("tooltip key="+PREFIX + li.getLayerID() + ".tooltip");
			String tooltip = workspace.getProperty(PREFIX + li.getLayerID() + ".tooltip");
			String url = workspace.getProperty(PREFIX + li.getLayerID() + ".url");
			// The URL is treated as a column name unless isField is explicitly false. When it is
			// false, the URL text is sent as is.
			boolean isField = new Boolean(workspace.getProperty(PREFIX + li.getLayerID() + ".url.isField", "true"));

			List columns = new ArrayList();

			//
			//  primary key columns to search
			//
			TableInfo tableInfo = layer.getTableInfo();
			int[] pks = tableInfo.getPrimaryKeyInfo();
			for (int i = 0; i < pks.length; i++) {
				// Primary key columns are requested so each overlay can carry its key values.
				columns.add(tableInfo.getColumnName(pks[i]));
			}

			//
			//  additional columns for tooltip and URL
			//
			if (tooltip != null) {
				columns.add(tooltip);
			}
			if (isField && url != null) {
				columns.add(url);
			}

			// The search is limited to the current map bounds, so only features in view are sent.
			FeatureSet fs =  layer.searchWithinRectangle(columns, mapj.getBounds(), QP);

			try {
				TableInfo featureSetTableInfo = fs.getTableInfo();
				Feature feature = null;

				while ((feature = fs.getNextFeature()) != null && overlaysNumber < currentMaximum) {
					layerElement.appendChild(getFeatureOverlay(doc, layer, fs.getRendition(), featureSetTableInfo, feature, tooltip, url, isField));
					overlaysNumber++;
				}
			} finally {
				fs.dispose();
			}

			// Layers that yield no overlay are left out of the document.
			if(layerElement.getElementsByTagName("overlay").getLength() == 0){
				return null;
			} else{
				return layerElement;
			}
		} else {
			return null;
		}
	}

	/**
	 * getFeatureOverlay takes a feature and transform it into overlay
	 * @param doc
	 * @param layer
	 * @param featureSetRendition
	 * @param tiFS
	 * @param feature
	 * @param tooltip
	 * @param url
	 * @param isField
	 * @return <overlay> element
	 * @throws Exception
	 */
	private Element getFeatureOverlay(Document doc,
			FeatureLayer layer,
			Rendition featureSetRendition,
			TableInfo tiFS,
			Feature feature,
			String tooltip,
			String url,
			boolean isField) throws Exception{

		MapJ mapj = mapWrapper.getMapJ();
		int[] pks = tiFS.getPrimaryKeyInfo();
		Element overlayElement = doc.createElement("overlay");
		Element primaryKeyElement = doc.createElement("primarykey");
		overlayElement.appendChild(primaryKeyElement);

		//
		// populate PK values
		//
		for (int i = 0; i < pks.length; i++) {
			Element pkElement = doc.createElement(tiFS.getColumnName(pks[i]));
			// Primary key attribute i lines up with the i-th primary key column.
			pkElement.appendChild(doc.createTextNode(feature.getPrimaryKey().getAttribute(i).toString()));
			primaryKeyElement.appendChild(pkElement);
		}

		if (tooltip != null) {
			Element tooltipElement = doc.createElement("tooltip");
			// Column indexes come from the feature set's table info, because the requested columns
			// differ from the layer's own order.
			tooltipElement.appendChild(doc.createTextNode(feature.getAttribute(tiFS.getColumnIndex(tooltip)).toString()));
			overlayElement.appendChild(tooltipElement);					
		}
		if (url != null) {
			Element urlElement = doc.createElement("url");
			if (isField) {
				urlElement.appendChild(doc.createTextNode(feature.getAttribute(tiFS.getColumnIndex(url)).toString()));
			} else {
				urlElement.appendChild(doc.createTextNode(url));
			}
			overlayElement.appendChild(urlElement);					
		}

		//
		// rendition
		//

		Element renditionElement = doc.createElement("rendition");
		renditionElement.appendChild(doc.createTextNode(lookup(layer, featureSetRendition, feature, tiFS)));
		overlayElement.appendChild(renditionElement);

		//
		// coordinates
		//

		DoublePoint point = mapj.transformNumericToScreen(((PointGeometry)feature.getGeometry()).getPoint(null));
		Element xElement = doc.createElement("x");
		// Math.floor returns a double, so a screen x of 12.7 is written as "12.0".
		xElement.appendChild(doc.createTextNode(Math.floor(point.x) + ""));
		overlayElement.appendChild(xElement);
		Element yElement = doc.createElement("y");
		yElement.appendChild(doc.createTextNode(Math.floor(point.y) + ""));
		overlayElement.appendChild(yElement);

		return overlayElement;


	}
	private String lookup(FeatureLayer layer, Rendition featureSetRendition, Feature feature, TableInfo tiFS) throws Exception{

		//
		// base rendition
		//

		Rendition rendition = RenditionImpl.getDefaultRendition();
		if (featureSetRendition != null) {
			// The feature set rendition is copied so merges for one feature do not carry into the
			// next.
			rendition = featureSetRendition.getCopy();
			if (feature.getRendition() != null) {
				// The feature's own rendition overrides the feature set rendition.
				rendition.merge(feature.getRendition().getCopy(), true);
			}
		} else {
			if (feature.getRendition() != null) {
				rendition = feature.getRendition().getCopy();
			}
		}

		//
		//  rendition modification according themes
		//

		for (int i = 0; i < layer.getThemeList().size(); i++) {
			// Enabled themes are merged in list order, so later themes override earlier ones.
			if (layer.getThemeList().elementAt(i).isEnabled()) {
				rendition.merge(layer.getThemeList().elementAt(i).lookup(feature, tiFS), true);
			}
		}	

		return RenditionUtil.toXml(rendition);

	}
}
