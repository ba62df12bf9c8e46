/* Stand-in for the mapping engine: converts a layer's data source (connection, provider helper,
 * table description) to and from XML. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

import org.jdom.Element;

public interface LayerXMLHandler
{
	Element createConnectionElement(DataProviderRef dataProviderRef, DataProviderHelper dataProviderHelper)
		throws Exception;

	DataProvider createDataProvider(Element connection) throws Exception;

	DataProviderHelper createDataProviderHelper(Element connection) throws Exception;

	Element createQueryElement(TableDescHelper tableDescHelper) throws Exception;

	TableDescHelper createTableDescHelper(Element layer) throws Exception;
}
