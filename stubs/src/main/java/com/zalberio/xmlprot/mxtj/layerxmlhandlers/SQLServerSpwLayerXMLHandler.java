/* Stand-in for the mapping engine: the layer XML handler of its "sqlserverspw" data sources. */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

public class SQLServerSpwLayerXMLHandler extends SerializedLayerXMLHandler
{
	public SQLServerSpwLayerXMLHandler()
	{
		super("sqlserverspw");
	}
}
