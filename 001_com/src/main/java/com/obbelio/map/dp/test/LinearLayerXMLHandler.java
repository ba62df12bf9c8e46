/*
 * Reads and writes layer XML for linear tables, which wrap another table source inside a
 * "LinearTable" element. When reading, it takes the protocol of the nested Connection element,
 * gets that protocol's handler, and has it build the inner table and connection helpers, which are
 * paired in a LinearTableDescHelper. When writing, it goes the other way: it finds the handler for
 * the stored DataProviderHelper and nests that handler's connection and query elements inside a
 * new LinearTable element. The provider it creates is a LinearDataProvider, which resolves the
 * inner source again for each query.
 */
package com.obbelio.map.dp.test;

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
import org.jdom.output.XMLOutputter;

public class LinearLayerXMLHandler extends LayerXMLHandlerImpl{

    private static final String CONN_URL = "Url";
    /**
     * Passed as the first argument when the connection element is written.
     */
    private static final String LINEAR_PREFIX = "linear:";
    private static final int LINEAR_PREFIX_LENGTH = LINEAR_PREFIX.length();

    /**
     * 
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createDataProvider(org.jdom.Element)
     */
    public DataProvider createDataProvider(Element connectionElt) throws Exception
    {
        // The connection element is ignored; all routing information travels in the
        // LinearTableDescHelper rather than in the provider.
        return new LinearDataProvider();
    }

    /**
     * 
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createDataProviderHelper(org.jdom.Element)
     */
    public DataProviderHelper createDataProviderHelper(Element connectionElt) throws Exception
    {
        return new LinearDataProviderHelper();
    }

    /**
     * 
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createTableDescHelper(org.jdom.Element)
     */
    public TableDescHelper createTableDescHelper(Element mapLayerElt) throws Exception
    {
    	
        // The whole incoming layer element is printed to standard output before it is parsed.
        XMLOutputter out = new XMLOutputter();
        out.output(mapLayerElt, System.out);
        
        // JDOM's getChild returns null when no such child exists, so a layer without a LinearTable
        // child fails with NullPointerException on the next line.
        final Element linearTableElt = mapLayerElt.getChild("LinearTable");
        final Element serverQueryElt = linearTableElt.getChild("ServerQuery");
        
        Element linearConnectionElt = linearTableElt.getChild("Connection");
        // The nested connection's protocol decides which handler parses the wrapped source.
        String protocol = getProtocol(linearConnectionElt);
        
        final LayerXMLHandler lxh = LayerXMLHandlerFactory.getLayerXMLHandler(protocol);
        
        // The inner handler is given the LinearTable element as its layer element, so it reads its
        // query child from there; createQueryElement places the inner query in the same spot.
        final TableDescHelper tdh = lxh.createTableDescHelper(linearTableElt);
        final DataProviderHelper dph = lxh.createDataProviderHelper(linearConnectionElt);
        
        // The argument order is connection helper first, then table helper, which matches the
        // LinearTableDescHelper constructor.
        return new LinearTableDescHelper(dph, tdh);
    }

    /**
     * 
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createConnectionElement(com.zalberio.dp.DataProviderRef, com.zalberio.dp.DataProviderHelper)
     */
    public Element createConnectionElement(DataProviderRef ref, DataProviderHelper HBHelper) throws Exception
    {
        // Both arguments are ignored; only the prefix is written, and the remaining connection
        // fields are null.
        return MapCommonElements.createConnection(LINEAR_PREFIX, null, null, null);
    }

    /**
     * 
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl#createQueryElement(com.zalberio.dp.TableDescHelper)
     */
    public Element createQueryElement(TableDescHelper inTableDescHelper) throws Exception
    {
        // Precondition: the helper must be a LinearTableDescHelper, or the cast throws
        // ClassCastException.
        final LinearTableDescHelper tdh = (LinearTableDescHelper)inTableDescHelper;
        final DataProviderHelper dph = tdh.getDataProviderHelper();
        final TableDescHelper hbtdh = tdh.getTableDescHelper();
        // Here the handler is looked up from the stored DataProviderHelper, not from a protocol
        // string as in createTableDescHelper.
        final LayerXMLHandler lxh = LayerXMLHandlerFactory.getLayerXMLHandler(dph);
        final DataProviderRef dpr = new LocalDataProviderRef(dph);
        final Element outElt = new Element("LinearTable");

        // Connection is added before the query, so the output holds a Connection child that
        // createTableDescHelper later reads back by name.
        final Element subConnectionElt = lxh.createConnectionElement(dpr, dph);
        outElt.addContent(subConnectionElt);
        
        final Element subQueryElt = lxh.createQueryElement(hbtdh);
        outElt.addContent(subQueryElt);
        
        
        return outElt;    
    }
}
