/* Stand-in for the mapping engine: the base of layer XML handlers. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import org.jdom.Element;

public abstract class LayerXMLHandlerImpl implements LayerXMLHandler
{
	protected LayerXMLHandlerImpl()
	{
	}

	/**
	 * The protocol of a connection: what its Url starts with, up to the first colon ("postgis" for
	 * "postgis:jdbc:..."). The element may be the Connection or its Url.
	 */
	public static String getProtocol(Element connection)
	{
		String url = connection.getName().equals("Url") ? connection.getText() : connection.getChildText("Url");
		if (url == null)
			return null;
		url = url.trim();
		int colon = url.indexOf(':');
		return colon < 0 ? url : url.substring(0, colon);
	}
}
