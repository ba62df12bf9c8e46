/* Stand-in for the mapping engine: the base of the engine's own layer XML handlers, which the
 * project's LayerXMLHandlerFactory names for the engine's data sources. The data provider helper
 * and the table description are kept in the XML as their Java serialized form, in Base64; only
 * engine and JDK classes are read back. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.xmlprot.mxtj.MapCommonElements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.jdom.Element;

abstract class SerializedLayerXMLHandler extends LayerXMLHandlerImpl
{
	private static final String HELPER = "DataProviderHelper";
	private static final String QUERY = "ServerQuery";

	private final String m_protocol;

	protected SerializedLayerXMLHandler(String protocol)
	{
		m_protocol = protocol;
	}

	/** A Connection element whose Url is the protocol, holding the helper. */
	public Element createConnectionElement(DataProviderRef dataProviderRef, DataProviderHelper dataProviderHelper)
		throws Exception
	{
		Element connection = MapCommonElements.createConnection(m_protocol + ":", null, null, null);
		connection.addContent(new Element(HELPER).setText(write(dataProviderHelper)));
		return connection;
	}

	public DataProviderHelper createDataProviderHelper(Element connection) throws Exception
	{
		return (DataProviderHelper) read(connection.getChildText(HELPER));
	}

	public DataProvider createDataProvider(Element connection) throws Exception
	{
		return new LocalDataProviderRef(createDataProviderHelper(connection)).locateDataProvider(null);
	}

	/** A ServerQuery element holding the table description. */
	public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
	{
		return new Element(QUERY).setText(write(tableDescHelper));
	}

	/** Reads the ServerQuery element given, or the one it holds. */
	public TableDescHelper createTableDescHelper(Element layer) throws Exception
	{
		Element query = layer.getName().equals(QUERY) ? layer : layer.getChild(QUERY);
		return (TableDescHelper) read(query.getText());
	}

	private static String write(Object object) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static Object read(String text) throws Exception
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())));
		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.zalberio.**;java.**;!*"));
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}
}
