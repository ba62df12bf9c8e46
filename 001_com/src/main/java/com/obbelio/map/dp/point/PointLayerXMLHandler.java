/*
 * Reads and writes the XML for a point layer that proxies another layer. On reading,
 * createTableDescHelper takes the ProxyTable child, uses its Connection protocol to find the
 * source layer's handler, and lets that handler build the source table and provider helpers;
 * TABStyle becomes the rendition, and all three are bundled into a PointTableDescHelper. On
 * writing, createQueryElement reverses this, asking the source handler for its own connection and
 * query elements and adding the rendition. The point layer's own connection carries only the point
 * prefix.
 */
package com.obbelio.map.dp.point;

import com.obbelio.map.util.RenditionUtil;
import com.obbelio.mapj.LayerXMLHandlerFactory;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import org.jdom.Element;

public class PointLayerXMLHandler extends LayerXMLHandlerImpl {

  /** Connection URL */
  private final static String CONN_URL = "Url";

  /**
   * This prefix is used when creating the connection element.
   */
  private final static String POINT_PREFIX = "point:";
  private final static int POINT_PREFIX_LENGTH = POINT_PREFIX.length();

  public PointLayerXMLHandler() {
    super();
  }

  /**
   * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createDataProvider
   */
  public DataProvider createDataProvider(Element connElt) throws Exception {
    // The connection element is not read; the provider locates its source through the table desc
    // helper on each query.
    return new PointDataProvider();
  }

  /**
   * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createDataProviderHelper
   */
  public DataProviderHelper createDataProviderHelper(Element connElt) throws Exception {
    // No values from the connection element go into this helper; the source connection is kept
    // inside the table desc helper instead.
    return new PointDataProviderHelper();
  }

  /**
   * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createTableDescHelper
   */
  public TableDescHelper createTableDescHelper(Element mapLayerElt) throws Exception {
    // JDOM getChild returns null for a missing child, so a layer without ProxyTable fails on the
    // next line with a NullPointerException.
    Element proxyTableElement = mapLayerElt.getChild("ProxyTable");
    proxyTableElement.getChild("ServerQuery");

    Element proxyConnectionElt = proxyTableElement.getChild("Connection");
    Element tabStyleElement = proxyTableElement.getChild("TABStyle");


    // Create table desc helper
    String protocol = LayerXMLHandlerImpl.getProtocol(proxyConnectionElt);
    // Because the source protocol picks the handler, any layer type the factory knows can be
    // wrapped, and that handler parses both the table description and the connection.
    LayerXMLHandler layerXMLHandler = LayerXMLHandlerFactory.getLayerXMLHandler(protocol);
    TableDescHelper proxyTableDesc = layerXMLHandler.createTableDescHelper(proxyTableElement);
    DataProviderHelper dph = layerXMLHandler.createDataProviderHelper(proxyConnectionElt);
    
    // Create style
    Rendition style = RenditionUtil.create(tabStyleElement);

    // Create and return pointLayer descriptor
    return new PointTableDescHelper(dph, proxyTableDesc, style);
    }

  /**
   * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createConnectionElement
   * 
   * Write out the connection element
   */

  public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dph)
    throws Exception {
    // Only the prefix is written, with no URL or other values; the source layer's connection is
    // written inside the ProxyTable by createQueryElement.
    return MapCommonElements.createConnection(POINT_PREFIX, null, null, null);
  }

  public org.jdom.Element createQueryElement(
    TableDescHelper inTableDescHelper)
    throws Exception {

    // The cast requires a helper of the type built by createTableDescHelper; any other type throws
    // ClassCastException.
    PointTableDescHelper pointTableDescHelper = (PointTableDescHelper) inTableDescHelper;
    DataProviderHelper dataProviderHelper = pointTableDescHelper.getDataProviderHelper();
    TableDescHelper tableDescHelper = pointTableDescHelper.getTableDescHelper();
    // The handler comes from the source provider helper, so the nested connection and query
    // elements are in the source layer's own format, matching how createTableDescHelper parses
    // them back.
    LayerXMLHandler layerXMLHandler = LayerXMLHandlerFactory.getLayerXMLHandler(dataProviderHelper);
    DataProviderRef dpr = new LocalDataProviderRef(dataProviderHelper);

    // Create ProxyTable element
    Element proxyTableElement =
      new Element("ProxyTable");

    // Add connection element
    Element connElement = layerXMLHandler.createConnectionElement(dpr, dataProviderHelper);
    proxyTableElement.addContent(connElement);

    // Add query element
    Element serverQueryElement = layerXMLHandler.createQueryElement(tableDescHelper);
    proxyTableElement.addContent(serverQueryElement);

    // Add rendition element
    Element renditionElement = RenditionUtil.toElement(pointTableDescHelper.getRendition());
    // The point style travels inside the proxy table, where createTableDescHelper later looks for
    // it as the TABStyle child.
    proxyTableElement.addContent(renditionElement);

    // Return proxy table element
    return proxyTableElement;
  }

}
