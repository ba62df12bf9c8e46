package com.obbelio.map.dp.proxy;

import com.obbelio.mapj.LayerXMLHandlerFactory;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import org.jdom.Element;

public class ProxyLayerXMLHandler  extends  LayerXMLHandlerImpl {
    private static final String CONN_URL = "Url";

    /**
     * Protocol name written into the proxy connection element by createConnectionElement.
     */
    private static final String PROXY_PREFIX = "proxy:";

	private static final int PROXY_PREFIX_LENGTH = PROXY_PREFIX.length();
	
    /**
     * Create a DataProvider of the implemented type.
     *
     * @param connection The DOM node that contains XML definition of a connection.
     * @return A reference to a newly created ProxyDataProvider object.
     */
    public DataProvider createDataProvider(Element connection) throws Exception {
        // The provider holds no state. It finds its source through the ProxyTableDescHelper passed
        // to each call, so the connection element is not read.
        return new ProxyDataProvider();
    }

    /**
     * Create a DataProviderHelper of the implemented type
     *
     * @param connection The DOM node that contains XML definition of a connection.
     * @return A reference to a newly created ProxyDataProviderHelper object.
     */
    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return new ProxyDataProviderHelper();
    }

    /**
     * Returns an instance of a TableDesciptionHelper from a DOM representation of
     * the MapLayer the that is stored in the workspace.
     *
     * @param mapLayerElt The DOM node that contains XML definition of the mapLayer.
     * @return A reference to a newly created ProxyTableDescHelper wrapping the source table
     */
    public TableDescHelper createTableDescHelper(Element mapLayerElt) throws Exception {
        // The map layer must hold a ProxyTable child, and ProxyTable must hold a Connection child
        // for the source. If ProxyTable is absent, getChild returns null and the following calls
        // throw NullPointerException.
        Element ProxyTableElt = mapLayerElt.getChild("ProxyTable");
        ProxyTableElt.getChild("ServerQuery");
        Element connElt = ProxyTableElt.getChild("Connection");
        String protocol = LayerXMLHandlerImpl.getProtocol(connElt);
        // The handler is chosen by the source connection's protocol, so the wrapped source may use
        // any protocol the factory knows.
        LayerXMLHandler lHandler = LayerXMLHandlerFactory.getLayerXMLHandler(protocol);
        // The source handler reads its table description from the ProxyTable element. This is the
        // same element layout that createQueryElement writes.
        TableDescHelper tableDescHelper = lHandler.createTableDescHelper(ProxyTableElt);        
        DataProviderHelper dataProviderHelper = lHandler.createDataProviderHelper(connElt);
        // The source helper and source description are paired here; ProxyDataProvider later uses
        // both.
        return new ProxyTableDescHelper(dataProviderHelper,tableDescHelper);
    }

    /**
     * Creates the connection element for the proxy protocol.
     *
     * @param dpRef The data provider reference.
     * @param dph The data provider helper.
     * @return A reference to a newly created connection Element
     * @see LayerXMLHandler
     */
    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dph)
            throws Exception {
     // Only the protocol is recorded. The source connection is saved inside the ProxyTable query
     // element instead.
     return MapCommonElements.createConnection(PROXY_PREFIX, null, null, null);
    }

    /**
     * Converts the ProxyTableDescHelper into an XML representation holding the
     * source connection and query elements.
     *
     * @param inTableDescHelper The ProxyTableDescHelper object.
     * @return A reference to a newly created ProxyTable Element
     * @see LayerXMLHandler
     */
	public Element createQueryElement(TableDescHelper inTableDescHelper) throws Exception {
		// The argument must be a ProxyTableDescHelper. This method writes a ProxyTable element
		// holding the source connection and then the source query, which is the layout
		// createTableDescHelper reads back.
		ProxyTableDescHelper aProxyTableDescHelper = (ProxyTableDescHelper)inTableDescHelper;
		DataProviderHelper aDataProviderHelper = aProxyTableDescHelper.getDataProviderHelper();
		TableDescHelper tableDescHelper = aProxyTableDescHelper.getTableDescHelper();
	        LayerXMLHandler lHandler = LayerXMLHandlerFactory.getLayerXMLHandler(aDataProviderHelper);
	        DataProviderRef dataProviderRef = new LocalDataProviderRef(aDataProviderHelper);
	        Element element = new Element("ProxyTable");
	        Element sourceConnectionElement = lHandler.createConnectionElement(dataProviderRef, aDataProviderHelper);
	        element.addContent(sourceConnectionElement);
	        Element sourceElement = lHandler.createQueryElement(tableDescHelper);
	        element.addContent(sourceElement);
	        return element;	
    }




}
