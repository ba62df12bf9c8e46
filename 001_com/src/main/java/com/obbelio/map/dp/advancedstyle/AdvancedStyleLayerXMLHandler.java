/*
 * Converts advanced style layer definitions to and from XML. createQueryElement writes an
 * advancedStyleTable element holding mapInstanceKey and layerId children, and
 * createDataProviderHelper reads that same element back to rebuild the helper.
 * createTableDescHelper builds on createDataProviderHelper, so both rely on the same element
 * layout. The connection element only carries the "advancedStyle:" prefix, so the map and layer
 * travel in the query element.
 */
package com.obbelio.map.dp.advancedstyle;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.MapWrapperCache;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Builds and parses the XML describing advanced style layers.
 */
public class AdvancedStyleLayerXMLHandler extends LayerXMLHandlerImpl {

	MapWrapperCache mapWrapperCache;
	private static Log log = LogFactory.getLog(AdvancedStyleLayerXMLHandler.class);

	public DataProvider createDataProvider(Element connection)
			throws Exception {
		// This check only logs; the provider is built whether or not a cached map wrapper exists.
		if(MapWrapperCache.get() == null) {
			log.info("Breakpoint for debugging.");
		}
		// The flag given to the provider is whether MapWrapperCache currently holds a map wrapper.
		return new AdvancedStyleDataProvider(MapWrapperCache.get() != null);
	}
	

	public DataProviderHelper createDataProviderHelper(Element mapLayerElt)
			throws Exception {

		MapWrapper mapWrapper = null;
		String layerId = null;
		
		Element tableElem = mapLayerElt.getChild("advancedStyleTable");
		// A missing child element makes getText throw a NullPointerException, which is logged
		// here; the helper is then built with whatever values were set before the failure,
		// possibly null.
		try{
			String mapInstanceKey = tableElem.getChild("mapInstanceKey").getText();
			mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			layerId = tableElem.getChild("layerId").getText();
			if(mapWrapper == null) { // no map stored under the key: fall back to the cached one.
				mapWrapper = MapWrapperCache.get();
			}
		}catch(Exception ex){
			log.info(ex.getMessage());
		}

		return new AdvancedStyleDataProviderHelper(mapWrapper, layerId);
	}

	public TableDescHelper createTableDescHelper(Element mapLayerElt)
			throws Exception {
		DataProviderHelper dp = createDataProviderHelper(mapLayerElt);

		return new AdvancedStyleTableDescHelper(dp);

	}

	public Element createConnectionElement(DataProviderRef dataProviderRef,
			DataProviderHelper dataProviderHelper) throws Exception {

		return MapCommonElements.createConnection("advancedStyle:", null, null,
				null);

	}

	public Element createQueryElement(TableDescHelper tableDescHelper)
			throws Exception {
		AdvancedStyleTableDescHelper tdh = (AdvancedStyleTableDescHelper) tableDescHelper;

		// build xml for the server

		Element xmlLayer = new Element("advancedStyleTable");

		Element mapInstanceKeyElem = new Element("mapInstanceKey");
		// The key is optional, so a null key gives an empty mapInstanceKey element rather than
		// none.
		if (tdh.getMapInstanceKey() != null) {
			mapInstanceKeyElem.addContent(tdh.getMapInstanceKey());
		}
		
		Element layerIdElem = new Element("layerId");
		layerIdElem.addContent(tdh.getLayerId());
		
		xmlLayer.addContent(mapInstanceKeyElem);
		xmlLayer.addContent(layerIdElem);


		return xmlLayer;
	}

}
